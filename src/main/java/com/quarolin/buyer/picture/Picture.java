/*
 * Holds one stock picture with its purchasable sizes, licenses and prices. It is built from server
 * JSON through Gson or org.json and passed between Android components as a Parcelable. After a
 * builder or the Parcel constructor fills the size, license and price lists, the private process
 * methods index them into lookup maps and pick defaults. getSize, getLicense and getPrice then
 * read those maps. The Parcel constructor and writeToParcel must keep one field order, and the
 * nested Size, License, Price and Redownload types follow the same Parcelable pattern.
 */
package com.quarolin.buyer.picture;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Picture implements Parcelable {
	/**
	 * SerializedName maps the server's capitalized keys onto these fields; fields without it, such
	 * as thumbnailWidth or sizeList, are matched by Gson under their Java names.
	 */
	@SerializedName("ImageId") private String imageId;

	@SerializedName("ThumbnailUrl") private String  thumbnailUrl;

	@SerializedName("PreviewUrl") private String previewUrl;

	@SerializedName("Title") private String title;

	@SerializedName("Downloads") private String downloads;

	@SerializedName("Width") private int width;

	@SerializedName("DetailUrl") private String detailUrl;

	@SerializedName("Height") private int height;

    @SerializedName("Description") private String description;

    @SerializedName("Author") private String author;

    @SerializedName("AuthorUsername") private String authorUsername;

    private int thumbnailWidth, thumbnailHeight;

    private ArrayList<Size> sizeList;
    private ArrayList<License> licenseList;
    private ArrayList<Price> priceList;
    private boolean isFree;

    /**
     * Chosen by processSizes and processLicenses from entries whose Default is "1", or set
     * directly through the setters or read back from a parcel.
     */
    private String defaultSize, defaultLicense;

    @SerializedName("InLightboxId") private String inLightboxId;
    /**
     * Kept as an int flag: the setters squash input to 0 or 1, and getInLightbox treats only 1 as
     * true.
     */
    @SerializedName("InLightbox") private int inLightbox;

	/**
	 * The field initializers give every instance empty maps, including instances Gson creates
	 * through the no-argument constructor, so lookups never hit a null map.
	 */
	private HashMap<String, Size> sizeMap = new HashMap<String, Size>();
	private HashMap<String, License> licenseMap = new HashMap<String, License>();
	/**
	 * Outer key is the license, inner key the size: a Price with license "A" and size "S" lands at
	 * priceMap["A"]["S"].
	 */
	private HashMap<String, HashMap<String, Price>> priceMap = new HashMap<String, HashMap<String, Price>>();

	@SerializedName("PreviewCrop") PreviewCrop previewCrop;

	// Separate from the size and licence list, these are the redownloads we have
    private ArrayList<Redownload> redownload;

    /**
     * Used by buildFromJSON and by Gson when it creates instances.
     */
    public Picture() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value onto the wrong field.
     */
    public Picture(Parcel in) {
        imageId = in.readString();
        thumbnailUrl = in.readString();
        title = in.readString();
        downloads = in.readString();

        width = in.readInt();
        height = in.readInt();

        detailUrl = in.readString();
        previewUrl = in.readString();

        description = in.readString();
        author = in.readString();

        redownload = new ArrayList<Redownload>();
        in.readTypedList(redownload, Redownload.CREATOR);

        thumbnailWidth = in.readInt();
        thumbnailHeight = in.readInt();

        sizeList = new ArrayList<Size>();
        in.readTypedList(sizeList, Size.CREATOR);

        licenseList = new ArrayList<License>();
        in.readTypedList(licenseList, License.CREATOR);

        priceList = new ArrayList<Price>();
        in.readTypedList(priceList, Price.CREATOR);

        // The maps are not parceled, so they are rebuilt from the lists here. This runs before
        // defaultSize and defaultLicense are read, so the parceled defaults replace whatever the
        // process methods picked.
        processSizes();
        processLicenses();
        processPrices();

        defaultSize = in.readString();
        defaultLicense = in.readString();

        inLightboxId = in.readString();
        inLightbox = in.readInt();

        authorUsername = in.readString();

        // The class loader lets the parcel instantiate PreviewCrop.
        previewCrop = in.readParcelable(PreviewCrop.class.getClassLoader());
    }
	
	/**
	 * Looks up by the size name processSizes indexed. Returns null for an unknown name, or when
	 * the lists were never processed, as with pictures from buildFromDownloadedImagesJSON or
	 * buildFromJSON.
	 */
	public Size getSize(String size) {
		return sizeMap.get(size);
	}

	/**
	 * Same map lookup as getSize, keyed by license name from processLicenses.
	 */
	public License getLicense(String license) {
		return licenseMap.get(license);
	}

    //TODO: get rid of the null assumption here
	public Price getPrice(String license, String size) {
        // First level is keyed by license. A missing license or a missing size under it both yield
        // null.
        HashMap<String, Price> pricesBySize = priceMap.get(license);
        if (null != pricesBySize)
            return pricesBySize.get(size);
        else
            return null;
	}

	/**
	 * Parses a list response whose "Images" array holds one picture per element, adding any
	 * previous downloads to each picture.
	 */
	public static ArrayList<Picture> buildFromDownloadedImagesJSON(JSONObject jsonObject) {
		ArrayList<Picture> pictures = new ArrayList<Picture>();
		Gson gson = new Gson();

		JSONArray images = null;
		try {
			// getJSONArray throws when "Images" is absent or not an array. The catch leaves images
			// null, so the caller gets null rather than an empty list.
			images = jsonObject.getJSONArray("Images");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (images == null)
			return null;
		
		try {
			for (int i = 0; i < images.length(); i++) {
				JSONObject obj = images.getJSONObject(i);
                // Each element goes through Gson. No process method is called here, so the size,
                // license and price maps of these pictures stay empty.
                Picture newPic = gson.fromJson(obj.toString(), Picture.class);
                
                // This is a list of the available redownloads
                if (obj.has("PreviousDownloads")) {
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds Redownload objects instead of generic maps. getString hands over the
                    // value's JSON text.
                    ArrayList<Redownload> redownloads = gson.fromJson(obj.getString("PreviousDownloads"), new TypeToken<ArrayList<Redownload>>() {}.getType());
                    newPic.setRedownload(redownloads);
                }
				pictures.add(newPic);
			}
		} catch (JSONException e) {}

		// If a JSONException stops the loop, the pictures parsed before the failing element are
		// still returned.
		return pictures;
	}

	/**
	 * Parses a single-picture response in which "Image" holds the picture and optional sibling
	 * arrays "Sizes", "Licenses" and "Prices" hold its purchase options.
	 */
	public static Picture buildFromPaidImageJSON(JSONObject jsonObject) {
		Gson gson = new Gson();

		String imageJSON = null;
		try {
			// A missing "Image" key leaves imageJSON null, and the method returns null.
			imageJSON = jsonObject.getString("Image");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (imageJSON == null)
			return null;
		
		// Gson builds the base picture. Each of the three option arrays below is optional and
		// processed independently.
		Picture image = gson.fromJson(imageJSON, Picture.class);

        // Parse sizes
        if (jsonObject.has("Sizes")) {
            Type listSize = new TypeToken<ArrayList<Picture.Size>>() {
            }.getType();
            String sizesJSON = null;
            try {
                sizesJSON = jsonObject.getString("Sizes");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If getString failed, sizesJSON is null and Gson returns null. The list then becomes
            // null and processSizes does nothing.
            ArrayList<Size> sizes = gson.fromJson(sizesJSON, listSize);
            image.setSizeList(sizes);
            // Must follow setSizeList: the map and the default size come only from the list.
            image.processSizes();
        }

		// Parse licenses
        if(jsonObject.has("Licenses")) {
            Type listLicense = new TypeToken<ArrayList<Picture.License>>() {
            }.getType();
            String licensesJSON = null;
            try {
                licensesJSON = jsonObject.getString("Licenses");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ArrayList<License> licenses = gson.fromJson(licensesJSON, listLicense);
            image.setLicenseList(licenses);
            // Besides indexing, processLicenses falls back to the first license when none is
            // marked default.
            image.processLicenses();
        }

		// Parse prices
        if(jsonObject.has("Prices")){
            Type listPrice = new TypeToken<ArrayList<Picture.Price>>() {
            }.getType();

            String pricesJSON = null;
            try {
                 pricesJSON = jsonObject.getString("Prices");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ArrayList<Price> prices = gson.fromJson(pricesJSON, listPrice);
            image.setPriceList(prices);
            // Groups prices by license and size so getPrice can find them.
            image.processPrices();
        }

		return image;
	}

	/**
	 * Builds a picture by hand from individual keys with org.json. Size, license and price data
	 * are not read here.
	 */
	public static Picture buildFromJSON(JSONObject jsonObject) {
		Picture image = new Picture();

		// optString yields "" and optInt yields 0 for absent keys, so missing fields become empty
		// strings and zero rather than null. For example, an absent InLightbox becomes
		// setInLightbox(0), which is false.
		image.setImageId(jsonObject.optString("ImageId"));
		image.setTitle(jsonObject.optString("Title"));
		image.setDescription(jsonObject.optString("Description"));
		image.setAuthor(jsonObject.optString("Author"));
		image.setAuthorUsername(jsonObject.optString("AuthorUsername"));
		image.setDetailUrl(jsonObject.optString("DetailUrl"));
		image.setThumbnailUrl(jsonObject.optString("ThumbnailUrl"));
		image.setPreviewUrl(jsonObject.optString("PreviewUrl"));
		image.setWidth(jsonObject.optInt("Width"));
		image.setHeight(jsonObject.optInt("Height"));
		image.setDownloads(jsonObject.optString("Downloads"));
        image.setInLightbox(jsonObject.optInt("InLightbox"));
        image.setInLightboxId(jsonObject.optString("InLightboxId"));

        if (jsonObject.has("PreviewCrop")) {
            try {
                // All four getInt calls must succeed. The crop is set only afterwards, so one
                // missing key leaves previewCrop null instead of partly filled.
                PreviewCrop previewCrop = new PreviewCrop();
                previewCrop.setHeight(jsonObject.getJSONObject("PreviewCrop").getInt("Height"));
                previewCrop.setLeft(jsonObject.getJSONObject("PreviewCrop").getInt("Left"));
                previewCrop.setWidth(jsonObject.getJSONObject("PreviewCrop").getInt("Width"));
                previewCrop.setTop(jsonObject.getJSONObject("PreviewCrop").getInt("Top"));
                image.setPreviewCrop(previewCrop);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

		return image;
	}

	/**
	 * Indexes sizes by name and records the default. A duplicate name overwrites the earlier
	 * entry.
	 */
	private void processSizes() {
		if (sizeList != null) {
			for (Size size : sizeList) {
				sizeMap.put(size.getSize(), size);
				// When several sizes carry Default "1", the last one wins. When none does, any
				// earlier defaultSize is kept.
				if (size.getDefault() != null && size.getDefault().equals("1")) {
					defaultSize = size.getSize();
				}
			}
		}
	}

	/**
	 * Indexes licenses by name and records the default, with the same last-marked-wins rule as
	 * processSizes.
	 */
	private void processLicenses() {
		if (licenseList != null) {
			for (License license : licenseList) {
				licenseMap.put(license.getLicense(), license);
                if (license.getDefault() != null && license.getDefault().equals("1"))
                    defaultLicense = license.getLicense();
			}
            // No license is marked as default, so fall back to the first one
            if (defaultLicense == null)
                for (License license : licenseList) {
                    // The loop takes only the first element and breaks. An empty list leaves
                    // defaultLicense null.
                    defaultLicense = license.getLicense();
                    break;
                }
		}
	}
	
	/**
	 * Builds the two-level priceMap. A repeated license and size pair keeps the later Price.
	 */
	private void processPrices() {
		if (priceList != null) {
			for (Price price : priceList) {
				// Reuses the inner map when this license was seen before, so all of its sizes
				// share one map.
				HashMap<String, Price> pricesBySize = priceMap.get(price.getLicense());
				if (pricesBySize == null) {
					pricesBySize = new HashMap<String, Picture.Price>();
				}
				pricesBySize.put(price.getSize(), price);
				// Needed when the inner map was just created; putting back an existing one changes
				// nothing.
				priceMap.put(price.getLicense(), pricesBySize);
			}
		}
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}


    // The high res thumbnail lives under /b/ instead of /t/
    public String getHiResThumbnailUrl() {
        if (thumbnailUrl == null)
            return null;
        // replaceFirst takes a regex, but "/t/" has no special characters and matches literally.
        // Only the first occurrence is swapped, so "img/t/42.jpg" becomes "img/b/42.jpg", and a
        // URL without "/t/" comes back unchanged.
        return thumbnailUrl.replaceFirst("/t/", "/b/");
    }

    /**
     * Picks between the stored thumbnail URL and its derived high-resolution variant.
     */
    public String getThumbnailUrl(boolean hires) {
        if (hires)
            return getHiResThumbnailUrl();
        else
            return getThumbnailUrl();
    }

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDownloads() {
		return downloads;
	}

	public void setDownloads(String downloads) {
		this.downloads = downloads;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getThumbnailHeight() {
		return thumbnailHeight;
	}

	public void setThumbnailHeight(int thumbnailHeight) {
		this.thumbnailHeight = thumbnailHeight;
	}

	public int getThumbnailWidth() {
		return thumbnailWidth;
	}

	public void setThumbnailWidth(int thumbnailWidth) {
		this.thumbnailWidth = thumbnailWidth;
	}
	
	/**
	 * Returns the stored list itself.
	 */
	public List<Size> getSizeList() {
		return sizeList;
	}

	/**
	 * Does not touch sizeMap; the maps change only when processSizes runs in a builder or the
	 * Parcel constructor.
	 */
	public void setSizeList(ArrayList<Size> sizeList) {
		this.sizeList = sizeList;
	}

	public List<License> getLicenseList() {
		return licenseList;
	}

	public void setLicenseList(ArrayList<License> licenseList) {
		this.licenseList = licenseList;
	}

	public List<Price> getPriceList() {
		return priceList;
	}

	public void setPriceList(ArrayList<Price> priceList) {
		this.priceList = priceList;
	}

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public void setAuthorUsername(String authorUsername) {
        this.authorUsername = authorUsername;
    }

    public String getDefaultSize() {
        return defaultSize;
    }

    public void setDefaultSize(String defaultSize) {
        this.defaultSize = defaultSize;
    }

    public String getDefaultLicense() {
        return defaultLicense;
    }

    public void setDefaultLicense(String defaultLicense) {
        this.defaultLicense = defaultLicense;
    }

    public ArrayList<Redownload> getRedownload() {
        return redownload;
    }

    public void setRedownload(ArrayList<Redownload> redownload) {
        this.redownload = redownload;
    }

    public String getInLightboxId() {
        return inLightboxId;
    }

    /**
     * True only for exactly 1. Values the setters produce are always 0 or 1.
     */
    public boolean getInLightbox() {
        return inLightbox == 1 ? true : false;
    }

    public void setInLightboxId(String inLightboxId) {
        this.inLightboxId = inLightboxId;
    }

    public void setInLightbox(boolean inLightbox) {
        this.inLightbox = inLightbox ? 1 : 0;
    }

    /**
     * Any value of 1 or more becomes 1, and anything else becomes 0, so 5 is stored as 1 and -3 as
     * 0.
     */
    public void setInLightbox(int inLightbox) {
        this.inLightbox = inLightbox < 1 ? 0 : 1;
    }

	public boolean isFree() {
		return isFree;
	}

	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}

	public PreviewCrop getPreviewCrop() {
		return previewCrop;
	}

	public void setPreviewCrop(PreviewCrop previewCrop) {
		this.previewCrop = previewCrop;
	}

    /**
     * One downloadable size of the picture. Width, height and file size are kept as the strings
     * the server sends.
     */
    public static class Size implements Parcelable {
    	@SerializedName("Size") private String size;
    	@SerializedName("ShortName") private String shortName;
    	@SerializedName("FullName") private String fullName;
    	@SerializedName("Width") private String width;
    	@SerializedName("Height") private String height;
    	/**
    	 * processSizes treats the string "1" here as marking the default size.
    	 */
    	@SerializedName("Default") private String def;
    	@SerializedName("FileSize") private String filesize; 

    	public Size() {};

        /**
         * Reads the seven strings in writeToParcel's order.
         */
        public Size(Parcel in) {
            size = in.readString();
            shortName = in.readString();
            fullName = in.readString();
            width = in.readString();
            height = in.readString();
            def = in.readString();
            filesize = in.readString();
        }

        public String getSize() {
			return size;
		}
		public void setSize(String size) {
			this.size = size;
		}
		
		public String getShortName() {
			return shortName;
		}
		public void setShortName(String shortName) {
			this.shortName = shortName;
		}
		
		public String getFullName() {
			return fullName;
		}
		public void setFullName(String fullName) {
			this.fullName = fullName;
		}
		
		public String getWidth() {
			return width;
		}
		public void setWidth(String width) {
			this.width = width;
		}
		
		public String getHeight() {
			return height;
		}
		public void setHeight(String height) {
			this.height = height;
		}
		
		public String getDefault() {
			return def;
		}
		public void setDefault(String def) {
			this.def = def;
		}

		public String getFilesize() {
			return filesize;
		}

		public void setFilesize(String filesize) {
			this.filesize = filesize;
		}

        /**
         * Zero signals that the parcel carries no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(size);
            dest.writeString(shortName);
            dest.writeString(fullName);
            dest.writeString(width);
            dest.writeString(height);
            dest.writeString(def);
            dest.writeString(filesize);
        }

        /**
         * Used by readTypedList in Picture's Parcel constructor to rebuild each element.
         */
        public static final Parcelable.Creator<Size> CREATOR
                = new Parcelable.Creator<Size>() {
            public Size createFromParcel(Parcel in) {
                return new Size(in);
            }

            public Size[] newArray(int size) {
                return new Size[size];
            }
        };
    }

	/**
	 * One license option. Its name is the key in licenseMap and the first level of priceMap.
	 */
	public static class License implements Parcelable {
    	@SerializedName("License") private String license;
    	@SerializedName("ShortName") private String shortName;
    	@SerializedName("FullName") private String fullName;
    	@SerializedName("Link") private String link;
    	/**
    	 * processLicenses treats "1" here as the default marker.
    	 */
    	@SerializedName("Default") private String def;
    	
    	public License() {};
    	
    	/**
    	 * Reads the five strings in writeToParcel's order.
    	 */
    	public License(Parcel in) {
    		license = in.readString();
    		shortName = in.readString();
    		fullName = in.readString();
    		link = in.readString();
    		def = in.readString();
    	}
    	
		public String getLicense() {
			return license;
		}
		public void setLicense(String license) {
			this.license = license;
		}
		
		public String getShortName() {
			return shortName;
		}
		public void setShortName(String shortName) {
			this.shortName = shortName;
		}
		public String getFullName() {
			return fullName;
		}
		
		public void setFullName(String fullName) {
			this.fullName = fullName;
		}
		
		public String getLink() {
			return link;
		}
		
		public void setLink(String link) {
			this.link = link;
		}

		public String getDefault() {
			return def;
		}

		public void setDefault(String def) {
			this.def = def;
		}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(license);

            dest.writeString(shortName);
            dest.writeString(fullName);
            dest.writeString(link);
            dest.writeString(def);
        }

        public static final Parcelable.Creator<License> CREATOR
                = new Parcelable.Creator<License>() {
            public License createFromParcel(Parcel in) {
                return new License(in);
            }

            public License[] newArray(int size) {
                return new License[size];
            }
        };
    }

	/**
	 * Price of one license and size combination. Its license and size are the two keys under which
	 * processPrices files it.
	 */
	public static class Price implements Parcelable {
    	@SerializedName("Size") private String size;
    	@SerializedName("License") private String license;
    	@SerializedName("Price") private String price;
    	@SerializedName("PriceUnit") private String priceUnit;
        /**
         * Nested object that Gson fills from the "Redownload" key and that is parceled along with
         * the price.
         */
        @SerializedName("Redownload") private Redownload redownload;
    	
    	public Price() {};

        public Price(Parcel in) {
            size = in.readString();
            license = in.readString();
            price = in.readString();
            priceUnit = in.readString();
            // The class loader lets readParcelable instantiate Redownload.
            redownload = in.readParcelable(Redownload.class.getClassLoader());
        }

		public String getSize() {
			return size;
		}
		public void setSize(String size) {
			this.size = size;
		}
		
		public String getLicense() {
			return license;
		}
		public void setLicense(String license) {
			this.license = license;
		}
		
		public String getPrice() {
			return price;
		}
		public void setPrice(String price) {
			this.price = price;
		}
		
		public String getPriceUnit() {
			return priceUnit;
		}
		public void setPriceUnit(String priceUnit) {
			this.priceUnit = priceUnit;
		}

        public Redownload getRedownload() {
            return redownload;
        }

        public void setRedownload(Redownload redownload) {
            this.redownload = redownload;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(size);
            dest.writeString(license);
            dest.writeString(price);
            dest.writeString(priceUnit);
            // writeParcelable records the class so readParcelable can rebuild it, and it also
            // accepts a null redownload.
            dest.writeParcelable(redownload, 0);
        }

        public static final Parcelable.Creator<Price> CREATOR
                = new Parcelable.Creator<Price>() {
            public Price createFromParcel(Parcel in) {
                return new Price(in);
            }

            public Price[] newArray(int size) {
                return new Price[size];
            }
        };
    }

    /**
     * Gson fills the public annotated fields. imageId, filesize and the other private fields are
     * set through setters.
     */
    public static class Redownload implements Parcelable {
        /* Like Price, but with the redownload URL and the time of the last download */
        @SerializedName("RedownloadURL") public String url;
        @SerializedName("DownloadTime") public String lastDownloaded;
        @SerializedName("Redownload") public int redownloadAvailable;
        @SerializedName("Size") public String size;
        @SerializedName("License") public String license;

        /**
         * Marker held by filesize until a real size is set.
         */
        public static final int FILESIZE_UNKNOWN = -1;

        private long filesize = FILESIZE_UNKNOWN;

        private String imageId;
        private Picture parent;
        private String title, purchaseDate, thumbnailUrl, expirationTime;

        public Redownload() {}

        /**
         * The parcel carries only url, lastDownloaded, redownloadAvailable, size, license,
         * filesize and imageId, in that order. The remaining fields keep their defaults on the
         * receiving side.
         */
        public Redownload(Parcel in) {
            url = in.readString();
            lastDownloaded = in.readString();
            redownloadAvailable = in.readInt();
            size = in.readString();
            license = in.readString();
            filesize = in.readLong();
            imageId = in.readString();
        }

        public String getImageId() {
            return imageId;
        }

        public void setImageId(String imageId) {
            this.imageId = imageId;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getLastDownloaded() {
            return lastDownloaded;
        }

        public void setLastDownloaded(String lastDownloaded) {
            this.lastDownloaded = lastDownloaded;
        }

        /**
         * Returns the raw int from the "Redownload" key without turning it into a boolean.
         */
        public int isRedownloadAvailable() {
            return redownloadAvailable;
        }

        public void setRedownloadAvailable(int redownloadAvailable) {
            this.redownloadAvailable = redownloadAvailable;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getLicense() {
            return license;
        }

        public void setLicense(String license) {
            this.license = license;
        }

        public Picture getParent() {
            return parent;
        }

        public void setParent(Picture parent) {
            this.parent = parent;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPurchaseDate() {
            return purchaseDate;
        }

        public void setPurchaseDate(String purchaseDate) {
            this.purchaseDate = purchaseDate;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
        }

        public String getExpirationTime() {
            return expirationTime;
        }

        public void setExpirationTime(String expirationTime) {
            this.expirationTime = expirationTime;
        }

        // The last path segment of the url, without the query
        public String getFilename() {
            // Requires url to be set. For "a/b/photo.jpg?x=1" the end is the index of "?", and the
            // start is just past the last "/", giving "photo.jpg". Without "?" the end is the
            // string length, and without "/" the start is 0.
            int end = url.lastIndexOf("?");
            if (end < 0)
                end = url.length();
            return url.substring(url.lastIndexOf("/") + 1, end);
        }

        public long getFilesize() {
            return filesize;
        }

        public void setFilesize(long filesize) {
            this.filesize = filesize;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes in the order the Parcel constructor reads.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeString(lastDownloaded);
            dest.writeInt(redownloadAvailable);
            dest.writeString(size);
            dest.writeString(license);
            dest.writeLong(filesize);
            dest.writeString(imageId);
        }

        public static final Parcelable.Creator<Redownload> CREATOR
                = new Parcelable.Creator<Redownload>() {
            public Redownload createFromParcel(Parcel in) {
                return new Redownload(in);
            }

            public Redownload[] newArray(int size) {
                return new Redownload[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The lookup maps are not written; the Parcel constructor rebuilds them from the three lists.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageId);
        dest.writeString(thumbnailUrl);
        dest.writeString(title);
        dest.writeString(downloads);

        dest.writeInt(width);
        dest.writeInt(height);

        dest.writeString(detailUrl);
        dest.writeString(previewUrl);

        dest.writeString(description);
        dest.writeString(author);

        // The redownload list sits between author and the thumbnail dimensions; the constructor
        // reads it at the same point.
        dest.writeTypedList(redownload);
        dest.writeInt(thumbnailWidth);
        dest.writeInt(thumbnailHeight);

        dest.writeTypedList(sizeList);
        dest.writeTypedList(licenseList);
        dest.writeTypedList(priceList);

        dest.writeString(defaultSize);
        dest.writeString(defaultLicense);

        dest.writeString(inLightboxId);
        dest.writeInt(inLightbox);

        dest.writeString(authorUsername);
        // Passes the caller's flags on to the nested PreviewCrop.
        dest.writeParcelable(previewCrop, flags);
    }

    /**
     * Android uses this when unparceling a Picture, for example from an Intent or Bundle.
     */
    public static final Parcelable.Creator<Picture> CREATOR
            = new Parcelable.Creator<Picture>() {
        public Picture createFromParcel(Parcel in) {
            return new Picture(in);
        }

        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };
}
