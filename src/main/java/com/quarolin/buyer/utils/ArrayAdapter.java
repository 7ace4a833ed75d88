package com.quarolin.buyer.utils;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list adapter over an ArrayList that subclasses fill through getView. Unlike
 * android.widget.ArrayAdapter it hands out the live list (getItems) and keeps a list given to the
 * constructor by reference. Every change notifies the attached views.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<T> mObjects;

    /**
     * resource names the row layout; subclasses inflate it themselves in getView.
     */
    public ArrayAdapter(Context context, int resource) {
        this(context, resource, new ArrayList<T>());
    }

    public ArrayAdapter(Context context, int resource, ArrayList<T> objects) {
        mContext = context;
        mObjects = objects;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The list itself, not a copy: changes made through it show after notifyDataSetChanged.
     */
    public ArrayList<T> getItems() {
        return mObjects;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void add(T object) {
        mObjects.add(object);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> collection) {
        mObjects.addAll(collection);
        notifyDataSetChanged();
    }

    public void insert(T object, int index) {
        mObjects.add(index, object);
        notifyDataSetChanged();
    }

    public void remove(T object) {
        mObjects.remove(object);
        notifyDataSetChanged();
    }

    public void clear() {
        mObjects.clear();
        notifyDataSetChanged();
    }
}
