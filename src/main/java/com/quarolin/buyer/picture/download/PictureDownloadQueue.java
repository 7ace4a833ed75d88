/*
 * Keeps a process-wide record of picture downloads: a list of pending download requests, and a
 * list of finished downloads that is persisted as JSON in the app preferences. Callers queue
 * requests with addDownloadEvent and hand them all to PictureDownloaderService through
 * downloadAllPictures. Once registerBus has been called, bus events drive the rest. A refresh
 * event pairs the oldest pending request with the downloaded picture, copies its details across,
 * appends the picture to the finished list and saves that list. Download and buy errors drop the
 * pending request for the failed image id.
 */
package com.quarolin.buyer.picture.download;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.service.PictureDownloadService;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.service.PictureDownloaderService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class PictureDownloadQueue {
	private static final String TAG = PictureDownloadQueue.class.getName();
	
	/**
	 * Set by registerBus; unregisterBus does nothing until then.
	 */
	private Bus bus;
	/**
	 * Pending download requests in arrival order; the head is what onRefreshPictureDownloadQueue
	 * pairs with each finished download.
	 */
	private LinkedList<PictureService.DownloadImageEvent> eventList;
	/**
	 * Finished downloads; this is the list serialized to and restored from the preferences.
	 */
	private LinkedList<Picture.Redownload> downloadList;
	
	private static PictureDownloadQueue inst = new PictureDownloadQueue();
	
	private PictureDownloadQueue() {
		eventList = new LinkedList<PictureService.DownloadImageEvent>();
		downloadList = new LinkedList<Picture.Redownload>();		
	}

	/**
	 * Returns a copy, so callers can change the result without touching the queue.
	 */
	public ArrayList<Picture.Redownload> getDownloadedPicturesList() {
		return new ArrayList<Picture.Redownload>(downloadList);
	}

	public void registerBus(Bus bus) {
		this.bus = bus;
		this.bus.register(this);
	}
	
	public void unregisterBus() {
		if(bus != null)
			bus.unregister(this);
	}
	
	/**
	 * Replaces the in-memory finished list with the stored JSON; when nothing is stored, the
	 * current list is kept.
	 */
	public void retrieveDownloadedPicturesFromDB() {
		String queue = App.getInstance().getPreferences().getPurchases();
		
		if(queue != null) {
			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// Picture.Redownload objects rather than plain maps.
			Type queueType = new TypeToken<LinkedList<Picture.Redownload>>(){}.getType();			
			downloadList = new Gson().fromJson(queue, queueType);
		}
	}
	
	/**
	 * Writes the whole finished list each time, overwriting what was stored before.
	 */
	public void saveDownloadedPicturesQueueToDB() {
		final Gson gson = new Gson();
		final String asJson = gson.toJson(downloadList);
		
		App.getInstance().getPreferences().setPurchases(asJson);
	}
	
	public void addDownloadEvent(PictureService.DownloadImageEvent event) {
		eventList.add(event);
	}
	
	/**
	 * Whether a download request for the image is still pending.
	 */
	public boolean hasDownloadEvent(String imageId) {
		// A null imageId never matches, so the result is then false.
		for(PictureService.DownloadImageEvent e : eventList) {
			if(imageId != null && imageId.equals(e.imageId)) {
				return true;
			}
		}
		return false;
	}
	
	public void removeDownloadEvent(PictureService.DownloadImageEvent event) {
		// Removes only the first pending request whose imageId equals the given event's; index
		// counts loop steps, so on a match it is that entry's position. If event.imageId is null,
		// nothing is removed.
		int index = -1;
		boolean foundIt = false;
		
		for(PictureService.DownloadImageEvent e : eventList) {
			++index;
			
			if(event.imageId != null) {
				if(event.imageId.equals(e.imageId)) {
					foundIt = true;
					break;
				}
			}
		}
		
		if(foundIt && index >= 0) {
			eventList.remove(index);
		}
	}
	
	/**
	 * Same search as removeDownloadEvent, keyed on a bare id; used by both error handlers.
	 */
	public void removeDownloadEventForImage(String imageId) {
		int index = -1;
		boolean foundIt = false;
		
		for(PictureService.DownloadImageEvent e : eventList) {
			++index;
			
			if(imageId != null) {
				if(imageId.equals(e.imageId)) {
					foundIt = true;
					break;
				}
			}
		}
		
		if(foundIt && index >= 0) {
			eventList.remove(index);
		}		
	}
	
	/**
	 * Returns null when no request is pending.
	 */
	public PictureService.DownloadImageEvent removeFirstEvent() {
		return eventList.poll();
	}
	
	public void addPicture(Picture.Redownload redownload) {
		downloadList.add(redownload);
	}
	
	public void removeFirstPicture() {
		downloadList.poll();
	}
	
	/**
	 * Sends a snapshot of every pending request; the pending list is not cleared here, and entries
	 * leave it only through the bus handlers or the remove methods.
	 */
	public void downloadAllPictures(Context context, boolean ignoreDiskSpace) {
		// convert the linked list with images to download to an array list to
		// pass it to the bundle
		ArrayList<PictureService.DownloadImageEvent> eventArrayList = new ArrayList<PictureService.DownloadImageEvent>();
		eventArrayList.addAll(eventList);
				
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("picture_list", eventArrayList);
		bundle.putBoolean("ignore_disk_space", ignoreDiskSpace);
		
		PictureDownloaderService.start(context, bundle);		
	}
	
	@Subscribe
	public void onRefreshPictureDownloadQueue(final PictureDownloadService.RefreshPictureDownloadQueueEvent event) {
		// remove the picture download from the event queue
		PictureService.DownloadImageEvent imageEvent = removeFirstEvent();
		
		// With no pending request the picture is still stored, just without the copied details.
		if(imageEvent != null) {
			event.pictureDownload.setTitle(imageEvent.title != null ? imageEvent.title : "");
			event.pictureDownload.setSize(imageEvent.size);
			// The purchase date is the device's current day, formatted as month/day/four-digit
			// year.
			event.pictureDownload.setPurchaseDate(new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis())));
			event.pictureDownload.setThumbnailUrl(imageEvent.thumbnailUrl);
			event.pictureDownload.setExpirationTime(imageEvent.expirationTime);
		}
		
		// add downloaded image to the download queue
		addPicture(event.pictureDownload);
		
		// save download queue to db as json
		saveDownloadedPicturesQueueToDB();
	}
	
	@Subscribe
	public void onPictureDownloadError(final PictureDownloadService.DownloadPictureErrorEvent event) {
		// remove the DownloadImageEvent from the queue
		removeDownloadEventForImage(event.imageId);
	}
	
	@Subscribe
	public void onPictureBuyError(final PictureDownloadService.BuyPictureErrorEvent event) {
		// remove the DownloadImageEvent from the queue
		removeDownloadEventForImage(event.imageId);
		
		// Falls back to the generic message when the event carries no exception; otherwise the
		// message is built from the image id and the error's message.
		String message = App.getInstance().getString(R.string.buy_generic_error);
		
		if(event.error != null) {
			message = App.getInstance().getString(R.string.buy_error, event.imageId, event.error.getMessage());
		}				
		
		Toast.makeText(App.getInstance().getApplicationContext(),message, Toast.LENGTH_LONG).show();
	}
	
	public static PictureDownloadQueue getInstance() {
		return inst;
	}
}
