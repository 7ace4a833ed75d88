/*
 * Base for API calls run on an AsyncTask: a subclass does the background work and sets error on
 * failure, and one listener callback then reports the outcome.
 */
package com.quarolin.buyer.service;

import android.os.AsyncTask;

import com.quarolin.buyer.rest.RestError;

public abstract class BaseApiAsyncTask extends AsyncTask<Object, Object, Object>
{
    public Object result;
    protected RestError error;
    OnTaskFinishedListener cb;
    
    public BaseApiAsyncTask(OnTaskFinishedListener callback)
    {
        cb = callback;
    }

    public interface OnTaskFinishedListener
    {
        public void onTaskSuccess(final Object result);
        public void onTaskError(final RestError error);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        super.onPostExecute(result);
        
        // Only the error field picks the callback; success gets the doInBackground value, not the
        // result field.
        if(error != null)
        {
            cb.onTaskError(error);
        }
        else
        {
            cb.onTaskSuccess(result);
        }
    }
}
