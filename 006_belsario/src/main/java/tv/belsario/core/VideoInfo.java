/*
 * Holds one video's app-side object, its metadata and its stream info, and fills them through
 * three asynchronous fetch commands. fetchAppVideo must run first: it stores the object that
 * fetchMetadata and fetchStreamInfo then hand to their commands. Each successful fetch also writes
 * its result into this instance before calling the caller's callback. Getters fall back to empty
 * strings, false or an empty JSON array when metadata or stream info is null, while setters create
 * a new metadata object when it is missing. updateMetaData fills blank fields from another
 * instance with the same GUID, and copy gives a new instance the copy() results of metadata and
 * stream info.
 */
package tv.belsario.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoMetadata;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class VideoInfo implements Parcelable {

	public static final Parcelable.Creator<VideoInfo> CREATOR
	  = new Parcelable.Creator<VideoInfo>() {
	
		@Override
	    public VideoInfo createFromParcel(Parcel in) {
	        return new VideoInfo(in);
	    }
	
		@Override
	    public VideoInfo[] newArray(int size) {
	        return new VideoInfo[size];
	    }
	};
	  
	private static final String LOG_TAG = VideoInfo.class.getSimpleName();

	/**
	 * The same retry count and timeout are applied to each of the three fetch commands.
	 */
	private static final int RETRIES = 3;
	private static final long TIMEOUT = 10000L;
	
	/**
	 * Set by fetchAppVideo and read by fetchMetadata and fetchStreamInfo, which pass it to their
	 * commands; isComplete also requires it to be non-null.
	 */
	private Object appVideoObject;
	private VideoMetadata metadata;
	private VideoStreamInfo streamInfo;

	public VideoInfo() {
		metadata = new VideoMetadata();
		streamInfo = new VideoStreamInfo();
	}

	public VideoInfo(
			String guid,
			String title,
			String imageURL,
			boolean isLive,
			boolean isDVRSupported) {
		streamInfo = new VideoStreamInfo();
		metadata = new VideoMetadata();

		metadata.setGUID(guid);
		metadata.setTitle(title);
		metadata.setImageURL(imageURL);
		setLive(isLive);
		streamInfo.setIsDVRSupported(isDVRSupported);
	}

	public Object getAppVideoObject() {
		return appVideoObject;
	}
	public void setAppVideoObject(Object appVideoObject) {
		this.appVideoObject = appVideoObject;
	}

	public VideoMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(VideoMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Stream info is read and written under this object's lock, and fetchStreamInfo stores its
	 * result through setStreamInfo so it takes the same lock; metadata and the app object have no
	 * such locking.
	 */
	public synchronized VideoStreamInfo getStreamInfo() {
		return streamInfo;
	}

	public synchronized void setStreamInfo(VideoStreamInfo streamInfo) {
		this.streamInfo = streamInfo;
	}

	/**
	 * Returns an empty string only when there is no metadata at all; otherwise the metadata's own
	 * value is returned unchanged.
	 */
	public String getGUID() {
		if (null != metadata) {
			return metadata.getGUID();
		} 
		return "";
	}
	
	/**
	 * Metadata is created on demand, so a GUID set after setMetadata(null) is still kept.
	 */
	public void setGUID(String guid) {
		if (null == metadata) {
			metadata = new VideoMetadata();
		}
		metadata.setGUID(guid);
	}
	
	public boolean isLive() {
		if (null != metadata) {
			return metadata.isLive();
		}
		return false;
	}
	
	public boolean isDVRSupported() {
		if (null != streamInfo) {
			return streamInfo.isDVRSupported();
		}
		return false;
	}
	
	public void setLive(boolean live) {
		if (null == metadata) {
			metadata = new VideoMetadata();
		}
		metadata.setLive(live);
	}
	
	public String getTitle() {
		if (null != metadata) {
			return metadata.getTitle();
		} 
		return "";
	}
	
	public String getSubTitle() {
		if (null != metadata) {
			return metadata.getSubtitle();
		} 
		return "";
	}
	
	public String getImageURL() {
		if (null != metadata) {
			return metadata.getImageURL();
		} else {
			return "";
		}
	}

	/**
	 * The list goes to metadata as given; the seconds and milliseconds variants differ only in
	 * which metadata setter they call.
	 */
	public void setCuePointsInSeconds(List<Long> cuePoints) {
		if (null == metadata) {
			metadata = new VideoMetadata();
		}
		metadata.setCuePointsInSeconds(cuePoints);
	}

	public void setCuePointsInMilliseconds(List<Long> cuePoints) {
		if (null == metadata) {
			metadata = new VideoMetadata();
		}
		metadata.setCuePointsInMilliseconds(cuePoints);
	}

	public JSONArray getCuePointsJSONArray() {
		if (null != metadata) {
			return metadata.getCuePointsJSONArray();
		} else {
			return new JSONArray();
		}
	}

	/**
	 * Chains fetchAppVideo and then fetchMetadata, and reports a new VideoInfo that carries only
	 * those two results; its stream info stays the empty default from the no-argument constructor.
	 * The second step can work only because fetchAppVideo's success handler stores the object in
	 * this instance before calling back. A failure at either step goes straight to the callback,
	 * and metadata is never fetched if the first step fails.
	 */
	public void fetchVideoInfoForGUID(final String guid, final ICommandCallback<VideoInfo> callback) {
		//Fetch video info for the given guid
        fetchAppVideo(guid, new ICommandCallback<Object>() {
            @Override
            public void onSuccess(final Object appVideoObject) {

                //Fetch Video Metadata after app object successfully fetched
                fetchMetadata(new ICommandCallback<VideoMetadata>() {
                    @Override
                    public void onSuccess(final VideoMetadata metadata) {
                        //Do not fetch VideoStreamInfo for this scenario
						VideoInfo info = new VideoInfo();
						info.setAppVideoObject(appVideoObject);
                        info.setMetadata(metadata);
                        callback.onSuccess(info);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        callback.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
	}

	public void fetchAppVideo(final String guid, final ICommandCallback<Object> callback) {
		Logger.d(LOG_TAG, "Fetching AppVideo for GUID=" + guid);

		Command<Object> command = new FetchAppVideoCommand(guid)
				.setRetries(RETRIES)
				.setTimeout(TIMEOUT);

		command.execute(new ICommandCallback<Object>() {
			@Override
			public void onSuccess(Object infoObject) {
				Logger.d(LOG_TAG, "Fetched AppVideo!");
				// Stored before the caller is notified, so a metadata or stream fetch started from
				// inside the callback sees the new object.
				appVideoObject = infoObject;
				callback.onSuccess(infoObject);
			}

			@Override
			public void onFailure(BelsarioError error) {
				Logger.d(LOG_TAG, "Failed to fetch AppVideo: " + error.getMessage());
				callback.onFailure(error);
			}
		});
	}

	public void fetchMetadata(final ICommandCallback<VideoMetadata> callback) {
		Logger.d(LOG_TAG, "Fetching Metadata");

		// Uses whatever appVideoObject holds at this moment, so fetchAppVideo has to succeed
		// first; on success the fetched metadata replaces the field as a whole and is not merged.
		Command<VideoMetadata> command = new FetchAppMetadataCommand(appVideoObject)
				.setRetries(RETRIES)
				.setTimeout(TIMEOUT);


		command.execute(new ICommandCallback<VideoMetadata>() {
			@Override
			public void onSuccess(VideoMetadata info) {
				Logger.d(LOG_TAG, "Fetched Metadata!");
				metadata = info;
				callback.onSuccess(info);
			}

			@Override
			public void onFailure(BelsarioError error) {
				Logger.d(LOG_TAG, "Failed to fetch metadata: " + error.getMessage());
				callback.onFailure(error);
			}
		});
	}

	public void fetchStreamInfo(ScreenType screenType, final ICommandCallback<VideoStreamInfo> callback) {
		Logger.d(LOG_TAG, "Fetching StreamInfo");

		// Like fetchMetadata, this depends on an earlier fetchAppVideo; screenType is passed to
		// the command unchanged.
		Command<VideoStreamInfo> command = new FetchStreamingInfoCommand(appVideoObject, screenType)
				.setRetries(RETRIES)
				.setTimeout(TIMEOUT);

		command.execute(new ICommandCallback<VideoStreamInfo>() {
			@Override
			public void onSuccess(VideoStreamInfo info) {
				Logger.d(LOG_TAG, "Fetched stream info!");
				// Goes through the synchronized setter instead of assigning the field, so it holds
				// the same lock as getStreamInfo.
				setStreamInfo(info);
				callback.onSuccess(info);
			}

			@Override
			public void onFailure(BelsarioError error) {
				Logger.d(LOG_TAG, "Failed to fetch stream info: " + error.getMessage());
				callback.onFailure(error);
			}
		});
	}


	/**
	 * True only when the app object and metadata exist and the title and image URL are non-empty;
	 * stream info is not checked.
	 */
	public boolean isComplete() {
		return (null != appVideoObject &&
				null != metadata &&
				!metadata.getTitle().isEmpty() &&
				!metadata.getImageURL().isEmpty());
	}

	/**
	 * Both instances share the same app object reference, while metadata and stream info are each
	 * replaced by their own copy() result, and null stays null.
	 */
	public VideoInfo copy() {
		VideoInfo vi = new VideoInfo();
		vi.appVideoObject = appVideoObject;
		vi.metadata = null != metadata ? metadata.copy() : null;
		vi.streamInfo = null != streamInfo ? streamInfo.copy() : null;
		return vi;
	}

	/**
	 * Fills only blank fields from videoInfo and never overwrites a non-empty value here. It
	 * returns early when videoInfo or its metadata is null, or when the GUIDs differ. GUIDs are
	 * compared through getGUID, so an instance without metadata counts as "". Example: this has
	 * title "" and subtitle "A", the other has "T" and "B"; afterwards the title is "T" and the
	 * subtitle stays "A".
	 */
	public void updateMetaData(VideoInfo videoInfo) {
		if (videoInfo == null) {
				return;
		}
		if (!this.getGUID().equals(videoInfo.getGUID())) {
				return;
		}

		VideoMetadata fallbackVideoMetaData = videoInfo.metadata;
		if (fallbackVideoMetaData == null) {
				return;
		}

		// Adopts the other instance's metadata object itself, so later changes through either
		// instance affect both; the checks below then compare it with itself and change nothing.
		if (this.metadata == null) {
				this.metadata = fallbackVideoMetaData;
		}

		if (TextUtils.isEmpty(this.metadata.getGUID()) &&
				!TextUtils.isEmpty(fallbackVideoMetaData.getGUID())) {
				this.metadata.setGUID(fallbackVideoMetaData.getGUID());
		}

		if (TextUtils.isEmpty(this.metadata.getTitle()) &&
				!TextUtils.isEmpty(fallbackVideoMetaData.getTitle())) {
				this.metadata.setTitle(fallbackVideoMetaData.getTitle());
		}

		if (TextUtils.isEmpty(this.metadata.getSubtitle()) &&
				!TextUtils.isEmpty(fallbackVideoMetaData.getSubtitle())) {
				this.metadata.setSubtitle(fallbackVideoMetaData.getSubtitle());
		}

		if (TextUtils.isEmpty(this.metadata.getImageURL()) &&
				!TextUtils.isEmpty(fallbackVideoMetaData.getImageURL())) {
				this.metadata.setImageURL(fallbackVideoMetaData.getImageURL());
		}


		if (TextUtils.isEmpty(this.metadata.getDescription()) && !TextUtils.isEmpty(fallbackVideoMetaData.getDescription())) {
				this.metadata.setDescription(fallbackVideoMetaData.getDescription());
		}

		// Custom metadata counts as blank when its length() is zero, and in that case it is
		// replaced by the other instance's whole value.
		if (this.metadata.getCustomMetadata().length() == 0 && fallbackVideoMetaData.getCustomMetadata().length() > 0) {
				this.metadata.setCustomMetadata(fallbackVideoMetaData.getCustomMetadata());
		}
	}

	@Override
	public String toString() {
		// Falls back to Object's default text when there is no metadata.
		if (null != metadata) {
			return "[GUID: " + metadata.getGUID() + 
					" TITLE: " + metadata.getTitle() + 
					" IMAGE: " + metadata.getImageURL() + 
					" LIVE: " + metadata.isLive() + "]";
		} else {
			return super.toString();
		}
	}
	
	// Parcelable
	@Override
	public int describeContents() { return 0; }
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

	private VideoInfo(Parcel p) {
		
	}


}
