/*
 * Declares the event types for image purchase and download that are exchanged over the bus. The
 * service adds no behaviour of its own here. The events report start, progress, completion,
 * download failure, purchase success or failure, a queue refresh, and disk-space shortfalls.
 */
package com.quarolin.buyer.picture.service;

import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.rest.RestError;
import com.quarolin.buyer.service.BaseApiService;

/**
 * Download service
 */
public class PictureDownloadService extends BaseApiService {
/**
  * 	Events provided by this service
 */
	public static class RefreshPictureDownloadQueueEvent extends BaseBusEvent {
	    /**
	     * The re-download entry that the queue refresh concerns.
	     */
	    public Picture.Redownload pictureDownload;
	    public RefreshPictureDownloadQueueEvent(Picture.Redownload pictureDownload){this.pictureDownload = pictureDownload;}
	}
	
	public static class DownloadStartedEvent  {
		public String imageId;
		public DownloadStartedEvent(String imageId){this.imageId = imageId;}
	}

	/**
	 * Has no constructor; whoever posts it fills the public fields after creating it.
	 */
	public static class BuyPictureSuccessEvent extends BaseBusEvent {
	    public String imageId;
	    public String size;
	    public String license;
	}

	public static class BuyPictureErrorEvent extends BaseBusEvent {
	    public String imageId;
	    public String size;
	    public String license;
	    /**
	     * The REST error returned by the failed purchase call, carried along with the image id,
	     * size and license of the attempt.
	     */
	    public RestError error;
	}

	public static class DownloadPictureErrorEvent extends BaseBusEvent {
	    public String imageId;
	    public DownloadPictureErrorEvent(String imageId){this.imageId = imageId;}
	}

	public static class ShowPictureDownloadProgressEvent extends BaseBusEvent {
	    public String imageId;
	    /**
	     * Current progress, to be read against totalProgress.
	     */
	    public int progress;
	    public int totalProgress;
	}

	public static class PictureDownloadCompletedEvent extends BaseBusEvent {
		public String imageId;
		public String filename;
	}
	
	/**
	 * Carries the available and required byte counts as longs.
	 */
	public static class ShowNotEnoughDiskSpaceEvent extends BaseBusEvent {
		public long totalSize;
		public long requiredSize;
		public ShowNotEnoughDiskSpaceEvent(long total, long required) {
			totalSize=total;
			requiredSize =required;
		}
	}
	/**
	 * Has the same fields as ShowNotEnoughDiskSpaceEvent. Only the distinct type lets subscribers
	 * handle the two cases separately.
	 */
	public static class ShowNotEnoughDiskSpaceContinuableEvent extends BaseBusEvent {
		public long totalSize;
		public long requiredSize;
		public ShowNotEnoughDiskSpaceContinuableEvent(long total, long required) {
			totalSize=total;
			requiredSize =required;
		}
	}	
}
