/*
 * Models one activity-stream entry and parses it from JSON. Activity.fromJson reads the timestamp
 * and type and returns null for an unknown type. Otherwise it fills verb, privacy, provider and
 * five role slots, each built by ActivityItem.fromJson. That factory picks a subclass from
 * item_type and parses the nested object with the matching model parser. Each subclass adapts its
 * content (User, Media, Like, Comment or Follow) to one shared set of accessors for username,
 * media, URLs, title and counts, so display code can treat every role alike. The enums map API
 * strings to constants through their toString values.
 */
package com.bellazo.api.service.model;

import com.bellazo.api.service.util.LangUtil;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity implements Serializable {
	/**
	 * Activity kinds; toString returns the API string, which is what fromAPIValue matches against.
	 */
	public enum Type {
		UPLOAD("upload"),
		FOLLOW("follow"),
		LIKE("like"),
		COMMENT("comment"),
		UNEXPECTED("unexpected");
		
		private String apiValue;
		
		Type(String apiValue) {
			this.apiValue = apiValue;
		}
		
		@Override
		public String toString() {
			return apiValue;
		}
		
		/**
		 * Looks the string up among the constants by their API value; a null result becomes
		 * UNEXPECTED, which Activity.fromJson uses as its signal to drop the whole entry.
		 */
		public static Type fromAPIValue(String apiValue) {
			Type type = LangUtil.matchToString(values(), apiValue);
			if (type == null) type = UNEXPECTED;
			return type;
		}
	}
	
	public enum Verb {
		ADD("add"),
		UPDATE("update");
		
		private String apiValue;
		
		Verb(String apiValue) {
			this.apiValue = apiValue;
		}
		
		@Override
		public String toString() {
			return apiValue;
		}
		
		/**
		 * Unlike Type.fromAPIValue there is no fallback constant, so the lookup result is returned
		 * as is.
		 */
		public static Verb fromAPIValue(String apiValue) {
			return LangUtil.matchToString(values(), apiValue);
		}
	}
	
	public enum ItemType {
		USER("user"),
		PICTURE("picture"),
		COMMENT("comment"),
		LIKE("like"),
		FOLLOW("follow");
		
		private String apiValue;
		
		ItemType(String apiValue) {
			this.apiValue = apiValue;
		}
		
		@Override
		public String toString() {
			return apiValue;
		}
		
		/**
		 * Returns the lookup result unchanged; ActivityItem.fromJson builds no item when it is
		 * null.
		 */
		public static ItemType fromAPIValue(String apiValue) {
            return LangUtil.matchToString(ItemType.values(), apiValue);
		}
	}
	
	/**
	 * Base for one role in an activity: holds the parsed model object as content and the ItemType
	 * it came from, and each subclass maps that content onto the accessors below.
	 */
	public static abstract class ActivityItem<C> implements Serializable {
        private static final long serialVersionUID = 7176773686881015485L;
		
		protected C content;
		protected ItemType type;
		
		public ActivityItem(C content, ItemType type) {
			this.content = content;
			this.type = type;
		}
		
		public C getContent() {
			return content;
		}
		
		public ItemType getType() {
			return type;
		}
		
		/**
		 * Returns the user associated with this item, if it has one.
		 */
		public abstract String getUsername();
		
		/**
		 * Returns the media associated with this item, if it has one.
		 */
		public abstract Media getMedia();
		
		/**
		 * Returns the media URL of the item, if it has one.
		 */
		public abstract String getMediaUrl();

		/**
		 * Returns the mobile media URL of the item, if it has one.
		 */
		public abstract String getMobileMediaUrl();

		/**
		 * Returns the browse URL of the item.
		 */
		public abstract String getBrowseUrl();

		/**
		 * Returns a title or name for the item.
		 */
		public abstract String getTitle();

		/** Returns the number of Likes this item has received. */
		public abstract int getLikesCount();

		/** Returns the number of Comments this item has received. */
		public abstract int getCommentCount();
		
		
		/**
		 * Reads item_type, then takes the nested object stored under that type's API string; for
		 * example item_type "picture" reads the "picture" key and wraps the result of
		 * Media.fromJson in a MediaActivityItem. An unrecognised item type yields null rather than
		 * an exception, but a missing item_type or a missing nested object makes the JSON library
		 * throw JSONException.
		 */
		public static ActivityItem<?> fromJson(JSONObject json, User apiUser) throws JSONException {
			ActivityItem<?> item = null;
			ItemType itemType = ItemType.fromAPIValue(json.getString("item_type"));
			if (itemType != null) {
				JSONObject content = json.getJSONObject(itemType.toString());
				// Every ItemType constant has a case here, so item stays null only when the type
				// lookup returned null.
				switch (itemType) {
          case USER:
            item = new UserActivityItem(User.fromJson(content, apiUser), itemType);
            break;
            
          case PICTURE:
            item = new MediaActivityItem(Media.fromJson(content), itemType);
            break;
            
          case COMMENT:
            // Comments in the stream are read with the short parser, which fills only url and
            // name.
            item = new CommentActivityItem(Comment.fromActivityStreamJson(content), itemType);
            break;
            
          case LIKE:
            item = new LikeActivityItem(Like.fromJson(content), itemType);
            break;
            
          case FOLLOW:
            item = new FollowActivityItem(Follow.fromJson(content), itemType);
            break;
				}
			}
			return item;
		}
	}

  /**
   * Wraps a full Media; the accessors delegate to it, with the mobile URL taken from the mobile
   * thumbnail.
   */
  public static class MediaActivityItem extends ActivityItem<Media> {
      private static final long serialVersionUID = 5553018871305745370L;
      /**
       * Lazily built reduced copy of content, kept after first use and serialized along with the
       * item.
       */
      private Media media;

		public MediaActivityItem(Media content, ItemType type) {
			super(content, type);
		}

    @Override
    public String getUsername() {
      return content.getUsername();
    }

    @Override
    public Media getMedia() {
      // Built once on the first call, copying only browse URL, thumbnail, title and URL; later
      // calls return the same object, so changes made to content afterwards are not reflected in
      // it.
      if (media == null) {
        media = new Media();
        media.setBrowseUrl(content.getBrowseUrl());
        media.setThumbUrl(content.getThumbUrl());
        media.setTitle(content.getTitle());
        media.setUrl(content.getUrl());
      }
      return media;
    }

    @Override
    public String getMediaUrl() {
      return content.getUrl();
    }

    @Override
    public String getMobileMediaUrl() {
      return content.getMobileThumbUrl();
    }

    @Override
    public String getBrowseUrl() {
      return content.getBrowseUrl();
    }

    @Override
    public String getTitle() {
      return content.getTitle();
    }

    @Override
    public int getLikesCount() {
      return content.getLikesCount();
    }

    @Override
    public int getCommentCount() {
      return content.getCommentCount();
    }
	}
  
  /**
   * Presents a user profile: the large profile picture as media URL, the regular one as mobile
   * URL, the album URL as browse URL and likesBy as the like count; it has no media and its
   * comment count is always 0.
   */
  public static class UserActivityItem extends ActivityItem<User> implements Serializable {
      private static final long serialVersionUID = 1027350693288932893L;

		public UserActivityItem(User content, ItemType type) {
			super(content, type);
		}
		
		public String getUsername() {
			return content.getUsername();
		}
		
		public Media getMedia() {
			return null;
		}

    @Override
    public String getMediaUrl() {
      return content.getProfilePicUrlLarge();
    }

    @Override
    public String getMobileMediaUrl() {
      return content.getProfilePicUrl();
    }

    @Override
    public String getBrowseUrl() {
      return content.getAlbumUrl();
    }

    @Override
    public String getTitle() {
      return content.getUsername();
    }

    @Override
    public int getLikesCount() {
      return content.getLikesBy();
    }

    @Override
    public int getCommentCount() {
      return 0;
    }
	}

  /**
   * Wraps a Like, whose url serves as media, mobile and browse URL and whose name is the title; it
   * has no username and both counts are 0.
   */
  public static class LikeActivityItem extends ActivityItem<Like> {
      private static final long serialVersionUID = -6409258056749787245L;
      private Media media;

		public LikeActivityItem(Like content, ItemType type) {
			super(content, type);
		}

    @Override
    public String getUsername() {
      return null;
    }

    /**
     * Builds and caches a Media from the like's url and name alone, so it has no thumbnail.
     */
    @Override
    public Media getMedia() {
      if (media == null) {
        media = new Media();
        media.setBrowseUrl(content.getUrl());
        media.setTitle(content.getName());
        media.setUrl(content.getUrl());
      }
      return media;
    }

    @Override
    public String getMediaUrl() {
      return content.getUrl();
    }

    @Override
    public String getMobileMediaUrl() {
      return content.getUrl();
    }

    @Override
    public String getBrowseUrl() {
      return content.getUrl();
    }

    @Override
    public String getTitle() {
      return content.getName();
    }

    @Override
    public int getLikesCount() {
      return 0;
    }

    @Override
    public int getCommentCount() {
      return 0;
    }
	}

	/**
	 * Same mapping as LikeActivityItem, over a Comment from fromActivityStreamJson, which sets
	 * only url and name.
	 */
	public static class CommentActivityItem extends ActivityItem<Comment> {
      private static final long serialVersionUID = -2419765565343028176L;
      private Media media;

		public CommentActivityItem(Comment content, ItemType type) {
			super(content, type);
		}

    @Override
    public String getUsername() {
      return null;
    }

    @Override
    public Media getMedia() {
      if (media == null) {
        media = new Media();
        media.setBrowseUrl(content.getUrl());
        media.setTitle(content.getName());
        media.setUrl(content.getUrl());
      }
      return media;
    }

    @Override
    public String getMediaUrl() {
      return content.getUrl();
    }

    @Override
    public String getMobileMediaUrl() {
      return content.getUrl();
    }

    @Override
    public String getBrowseUrl() {
      return content.getUrl();
    }

    @Override
    public String getTitle() {
      return content.getName();
    }

    @Override
    public int getLikesCount() {
      return 0;
    }

    @Override
    public int getCommentCount() {
      return 0;
    }
	}

	/**
	 * Wraps a Follow: its url fills all three URL accessors and its name is the title; it has no
	 * username or media and both counts are 0.
	 */
	public static class FollowActivityItem extends ActivityItem<Follow> {
      private static final long serialVersionUID = 5994549307672185289L;

		public FollowActivityItem(Follow content, ItemType type) {
			super(content, type);
		}

    @Override
    public String getUsername() {
      return null;
    }

    @Override
    public Media getMedia() {
      return null;
    }

    @Override
    public String getMediaUrl() {
      return content.getUrl();
    }

    @Override
    public String getMobileMediaUrl() {
      return content.getUrl();
    }

    @Override
    public String getBrowseUrl() {
      return content.getUrl();
    }

    @Override
    public String getTitle() {
      return content.getName();
    }

    @Override
    public int getLikesCount() {
      return 0;
    }

    @Override
    public int getCommentCount() {
      return 0;
    }
	}

    private static final long serialVersionUID = -4238119042807785579L;
	
	/**
	 * Copied as a long straight from the JSON timestamp field, with no unit conversion.
	 */
	private long timestamp;
	private Type type;
	private Verb verb;
	private Privacy privacy;
	private String provider;
	
	// These are objects that the provider supports - esp. User and Media
	private ActivityItem<?> object;
	private ActivityItem<?> objectOwner;
	private ActivityItem<?> target;
	private ActivityItem<?> targetOwner;
	private ActivityItem<?> actor;
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public Type getType() {
		return type;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	public Verb getVerb() {
		return verb;
	}
	
	public void setVerb(Verb verb) {
		this.verb = verb;
	}
	
	public Privacy getPrivacy() {
		return privacy;
	}
	
	public void setPrivacy(Privacy privacy) {
		this.privacy = privacy;
	}
	
	public String getProvider() {
		return provider;
	}
	
	public void setProvider(String provider) {
		this.provider = provider;
	}
	
	public ActivityItem<?> getObject() {
		return object;
	}
	
	public void setObject(ActivityItem<?> object) {
		this.object = object;
	}
	
	public ActivityItem<?> getObjectOwner() {
		return objectOwner;
	}
	
	public void setObjectOwner(ActivityItem<?> objectOwner) {
		this.objectOwner = objectOwner;
	}
	
	public ActivityItem<?> getTarget() {
		return target;
	}
	
	public void setTarget(ActivityItem<?> target) {
		this.target = target;
	}
	
	public ActivityItem<?> getTargetOwner() {
		return targetOwner;
	}
	
	public void setTargetOwner(ActivityItem<?> targetOwner) {
		this.targetOwner = targetOwner;
	}
	
	public ActivityItem<?> getActor() {
		return actor;
	}
	
	public void setActor(ActivityItem<?> actor) {
		this.actor = actor;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if (o != null) {
			if (o == this)
				result = true;
			else if (o.getClass() == getClass()) {
				// Only an object of exactly the same class can be equal, and then all ten fields
				// must match. The item classes shown here do not override equals, so role slots
				// match only when they hold the very same item instances or are both null.
				Activity rhs = (Activity) o;
				result = new EqualsBuilder()
					.append(timestamp, rhs.timestamp)
					.append(type, rhs.type)
					.append(verb, rhs.verb)
					.append(privacy, rhs.privacy)
					.append(provider, rhs.provider)
					.append(object, rhs.object)
					.append(objectOwner, rhs.objectOwner)
					.append(target, rhs.target)
					.append(targetOwner, rhs.targetOwner)
					.append(actor, rhs.actor)
					.isEquals();
			}
		} 
	
		return result;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same ten fields as equals, so equal activities get equal hash codes;
		// HashCodeBuilder requires both seeds to be odd.
		return new HashCodeBuilder(2579, 3797)
			.append(timestamp)
			.append(type)
			.append(verb)
			.append(privacy)
			.append(provider)
			.append(object)
			.append(objectOwner)
			.append(target)
			.append(targetOwner)
			.append(actor)
			.hashCode();
	}

	/**
	 * Returns null when the type is not a known value, so callers must check for null. The type is
	 * checked before any other key is read, so an unknown entry with missing fields is dropped
	 * without a JSONException. Otherwise verb, provider and the five item objects are required,
	 * and any role slot may still be null when its item_type is unknown.
	 */
	public static Activity fromJson(JSONObject json, User apiUser) throws JSONException {
		Activity activity = new Activity();
		activity.timestamp = json.getLong("timestamp");
		activity.type = Type.fromAPIValue(json.getString("type"));
		if (activity.type == Type.UNEXPECTED) activity = null;
		else {
			activity.verb = Verb.fromAPIValue(json.getString("verb"));
			if (json.has("privacy")) {
				activity.privacy = Privacy.fromAPIValue(json.getString("privacy"));
			} else {
				// Assume private if there's no privacy score
				activity.privacy = Privacy.PRIVATE;
			}
			activity.provider = json.getString("provider");
			// All five roles are parsed with the same apiUser, which ActivityItem.fromJson passes
			// on only for USER items.
			activity.object = ActivityItem.fromJson(json.getJSONObject("object"), apiUser);
			activity.objectOwner =  ActivityItem.fromJson(json.getJSONObject("objectOwner"), apiUser);
			activity.target = ActivityItem.fromJson(json.getJSONObject("target"), apiUser);
			activity.targetOwner = ActivityItem.fromJson(json.getJSONObject("targetOwner"), apiUser);
			activity.actor = ActivityItem.fromJson(json.getJSONObject("actor"), apiUser);
		}
		return activity;
	}
}
