/*
 * Turns JSON from server responses into the app's bean objects. In a few places it goes the other
 * way, building JSON from beans, or saves parsed values to preferences and cache files. Most parse
 * methods create a fresh bean and copy only the keys that `has()` reports present. On an error
 * they return null, a partly filled bean, or throw, depending on the method. Parsers reuse each
 * other: publications use parseComment, parserObservation, parseGroupItem and parseLounges;
 * conversations use parseGroupItem and parseLounges; dogs use parseTypeDog and parseBreedDog; live
 * agendas use parseHuntAgenda. The map variants read ids back from the local GroupDB and HuntDB
 * singletons.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.elnobex.naturapass.bean.AdItem;
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.bean.Brand;
import fr.elnobex.naturapass.bean.BreedDog;
import fr.elnobex.naturapass.bean.Calibre;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.CircleShape;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.bean.Comments;
import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.Dog;
import fr.elnobex.naturapass.bean.EntityGroups;
import fr.elnobex.naturapass.bean.FriendRequest;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.Group;
import fr.elnobex.naturapass.bean.GroupValidation;
import fr.elnobex.naturapass.bean.LiveDashboardData;
import fr.elnobex.naturapass.bean.MapPoint;
import fr.elnobex.naturapass.bean.MediaTags;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.NewsData;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.Paper;
import fr.elnobex.naturapass.bean.PolygonShape;
import fr.elnobex.naturapass.bean.PolylineShape;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.RectangleShape;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.TypeDog;
import fr.elnobex.naturapass.bean.UserLocked;
import fr.elnobex.naturapass.bean.Weapon;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields and only static methods, so it is used without an instance and keeps no state
 * between calls.
 */
public class DataParseUtils {

	/**
	 * Builds a publication from one feed item. Unlike most parsers here it does not catch
	 * JSONException. A key with the wrong shape, such as a "sharing" or "owner" value that is not
	 * an object, makes the whole call throw, and the caller must handle it. Keys are read in a
	 * fixed order that later steps depend on. The post id comes first, so comments can carry it.
	 * The top-level "likedusers" comes after "likes", so it wins when both exist.
	 */
	public static Publications parsePublication(JSONObject _jsonObject) throws JSONException {

		Publications publication = new Publications();
		// Collects comments from either of the two "comments" formats handled below. It is set on
		// the publication even when empty, so the comment list is never left unset by this method.
		ArrayList<Comments> listComments = new ArrayList<Comments>();
		Comments comment;

		// Read before "comments" because parseComment is given publication.getPostId(). Moving
		// this below the comments block would tag every comment with whatever post id the bean
		// held before.
		if (_jsonObject.has("id"))
			publication.setPostId(_jsonObject.getString("id"));

		// The isNull check skips an explicit JSON null, leaving content unset instead of storing
		// the null value's text form.
		if (_jsonObject.has("content") && !_jsonObject.isNull("content"))
			publication.setContent(_jsonObject.getString("content"));

		// Media is read only when it is a JSON object. A string, number or null under "media" is
		// skipped silently rather than throwing from getJSONObject.
		if (_jsonObject.has("media") && _jsonObject.get("media") instanceof JSONObject) {
			JSONObject jsonObject = _jsonObject.getJSONObject("media");

			if (jsonObject.has("id"))
				publication.setMediaId(jsonObject.getString("id"));

			if (jsonObject.has("name"))
				publication.setMediaName(jsonObject.getString("name"));

			if (jsonObject.has("type"))
				publication.setMediaType(jsonObject.getString("type"));

			if (jsonObject.has("state"))
				publication.setMediaState(jsonObject.getString("state"));

			if (jsonObject.has("path"))
				publication.setMediaPath(jsonObject.getString("path"));

			if (jsonObject.has("created"))
				publication.setMediaCreated(jsonObject.getString("created"));

			if (jsonObject.has("updated"))
				publication.setMediaUpdated(jsonObject.getString("updated"));

			if (jsonObject.has("tags")) {
				MediaTags mediaTags;
				JSONArray arrayTagList = jsonObject.getJSONArray("tags");
				for (int tagCount = 0; tagCount < arrayTagList.length(); tagCount++) {
					mediaTags = new MediaTags();
					JSONObject tagObject = arrayTagList.getJSONObject(tagCount);
					if (tagObject.has("id"))
						mediaTags.setId(tagObject.getString("id"));

					if (tagObject.has("name"))
						mediaTags.setName(tagObject.getString("name"));

					if (tagObject.has("created"))
						mediaTags.setCreated(tagObject.getString("created"));

					if (tagObject.has("checked"))
						mediaTags.setChecked(tagObject.getString("checked"));

				}
			}

		}

		// "likes" comes in two forms: an object with "total" and a "data" array of likers, or a
		// bare scalar count. The else branch handles the scalar by reading it as a string and
		// parsing it as an int.
		if (_jsonObject.has("likes")) {
			Object _objLikes = _jsonObject.get("likes");
			if (_objLikes instanceof JSONObject) {
				JSONObject jsonObject = _jsonObject.getJSONObject("likes");
				if (jsonObject.has("total"))
					publication.setLikesCount(jsonObject.getInt("total"));

				if (jsonObject.has("data")) {
					JSONArray data = jsonObject.getJSONArray("data");
					if (data != null && data.length() > 0) {
						String likedusers = "";
						// At most the first three likers are joined, as "first last" pairs
						// separated by ", ". Example: five entries give "F1 L1, F2 L2, F3 L3", and
						// the other two only count through "total". getString throws if any of the
						// three lacks "first_name" or "last_name".
						for (int _nIndex = 0; _nIndex < data.length() && _nIndex < 3; _nIndex++) {
							JSONObject dataObject = data.getJSONObject(_nIndex);
							// The empty check decides whether a separator is needed, so the first
							// name pair has no leading comma.
							if (TextUtils.isEmpty(likedusers))
								likedusers += dataObject.getString("first_name") + " " + dataObject.getString("last_name");
							else
								likedusers += ", " + dataObject.getString("first_name") + " " + dataObject.getString("last_name");
						}
						publication.setLikedUsers(likedusers);
					}

				}
			} else {
				try {
					// Only JSONException is caught here. A value that getString returns but
					// Integer.parseInt cannot read, such as "12a", raises NumberFormatException,
					// which leaves this method.
					publication.setLikesCount(Integer.parseInt(_jsonObject.getString("likes")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Uses the same three-name rule as the "likes.data" block. Because it runs afterwards, it
		// replaces that string whenever both arrays are present and non-empty.
		if (_jsonObject.has("likedusers")) {
			JSONArray data = _jsonObject.getJSONArray("likedusers");
			if (data != null && data.length() > 0) {
				String likedusers = "";
				for (int _nIndex = 0; _nIndex < data.length() && _nIndex < 3; _nIndex++) {
					JSONObject dataObject = data.getJSONObject(_nIndex);
					if (TextUtils.isEmpty(likedusers))
						likedusers += dataObject.getString("first_name") + " " + dataObject.getString("last_name");
					else
						likedusers += ", " + dataObject.getString("first_name") + " " + dataObject.getString("last_name");
				}
				publication.setLikedUsers(likedusers);
			}

		}

		// isUserLike may be a JSON boolean or an int. For an int, only 1 means liked. Any other
		// type, such as a string, leaves the flag unchanged.
		if (_jsonObject.has("isUserLike")) {
			Object _objIsUserLike = _jsonObject.get("isUserLike");
			if (_objIsUserLike instanceof Boolean)
				publication.setIsUserlike(_jsonObject.getBoolean("isUserLike"));
			else if (_objIsUserLike instanceof Integer)
				publication.setIsUserlike(_jsonObject.getInt("isUserLike") == 1);
		}

		if (_jsonObject.has("created"))
			publication.setCreated(_jsonObject.getString("created"));

		// As with content, a JSON null legend is skipped instead of being stored as text.
		if (_jsonObject.has("legend") && !_jsonObject.isNull("legend"))
			publication.setLegend(_jsonObject.getString("legend"));

		if (_jsonObject.has("sharing")) {
			// getJSONObject throws when "sharing" is not an object. With no catch in this method,
			// that aborts the whole publication parse.
			JSONObject jsonObject = _jsonObject.getJSONObject("sharing");
			if (jsonObject.has("share"))
				publication.setShare(jsonObject.getString("share"));

			if (jsonObject.has("withouts")) {

				JSONArray arrayTagList = jsonObject.getJSONArray("withouts");
				for (int tagCount = 0; tagCount < arrayTagList.length(); tagCount++) {
				}
			}
		}

		if (_jsonObject.has("owner")) {
			JSONObject jsonObject = _jsonObject.getJSONObject("owner");
			if (jsonObject.has("id"))
				publication.setOwnerId(jsonObject.getString("id"));

			if (jsonObject.has("firstname"))
				publication.setOwnerFirstName(jsonObject.getString("firstname"));

			if (jsonObject.has("lastname"))
				publication.setOwnerLastName(jsonObject.getString("lastname"));

			// "photo" takes priority over "profilepicture" for the owner picture. parseLounges
			// uses the opposite order.
			if (jsonObject.has("photo"))
				publication.setOwnerProfilePicture(jsonObject.getString("photo"));
			else if (jsonObject.has("profilepicture"))
				publication.setOwnerProfilePicture(jsonObject.getString("profilepicture"));

			if (jsonObject.has("usertag"))
				publication.setOwnerUserTag(jsonObject.getString("usertag"));

		}

		// The geo flag is set to the string "true" whenever "geolocation" is an object, even if
		// latitude or longitude is missing inside it. A non-object value leaves the flag
		// untouched.
		if (_jsonObject.has("geolocation") && _jsonObject.get("geolocation") instanceof JSONObject) {
			JSONObject jsonObject = _jsonObject.getJSONObject("geolocation");
			if (jsonObject.has("latitude"))
				publication.setLati(jsonObject.getString("latitude"));

			if (jsonObject.has("longitude"))
				publication.setLongi(jsonObject.getString("longitude"));

			if (jsonObject.has("address"))
				publication.setAddress(jsonObject.getString("address"));

			if (jsonObject.has("altitude"))
				publication.setAltitude(jsonObject.getString("altitude"));

			publication.setGeoLoc("true");
		}

		if (_jsonObject.has("comments")) {
			Object objTemp = _jsonObject.get("comments");
			// Object form: the count is in "total" and the items in "data". Array form: the items
			// are the array itself and the count comes from the sibling key "totalComments".
			if (objTemp instanceof JSONObject) {
				JSONObject jsonObject = _jsonObject.getJSONObject("comments");

				if (jsonObject.has("total"))
					publication.setTotalComments(jsonObject.getInt("total"));

				if (jsonObject.has("data")) {

					JSONArray arrayComments = jsonObject.getJSONArray("data");
					int tagLength = arrayComments.length();
					for (int tagCount = 0; tagCount < tagLength; tagCount++) {
						JSONObject commentObject = arrayComments.getJSONObject(tagCount);
						// parseComment returns null when one comment fails. That comment is
						// skipped and the rest are still collected, so one bad comment does not
						// lose the whole publication.
						comment = parseComment(commentObject, publication.getPostId());
						if (comment != null)
							listComments.add(comment);
					}
				}
			} else if (objTemp instanceof JSONArray) {
				// Without a "totalComments" sibling the total stays at the bean default, even when
				// the array has items.
				if (_jsonObject.has("totalComments"))
					publication.setTotalComments(_jsonObject.getInt("totalComments"));
				JSONArray arrayComments = _jsonObject.getJSONArray("comments");
				int tagLength = arrayComments.length();
				for (int tagCount = 0; tagCount < tagLength; tagCount++) {
					JSONObject commentObject = arrayComments.getJSONObject(tagCount);
					comment = parseComment(commentObject, publication.getPostId());
					if (comment != null)
						listComments.add(comment);
				}
			}
		}

		if (listComments.size() > 0) {
			// Sorting uses Comments' own compareTo, because Collections.sort needs Comparable
			// elements. The order shown therefore depends on that class rather than on the order
			// the server sent.
			Collections.sort(listComments);

		}

		// Set unconditionally, so a publication with no comments gets an empty list rather than
		// keeping a previous value.
		publication.setComments(listComments);
		if (_jsonObject.has("reported"))
			publication.setReported(_jsonObject.getBoolean("reported"));

		// Each observation object goes through parserObservation and is appended to the list
		// returned by getObservation(), so that list must already exist on the bean.
		if (_jsonObject.has("observations")) {
			JSONArray jsonArray = _jsonObject.getJSONArray("observations");
			int _nCount = jsonArray.length();
			for (int i = 0; i < _nCount; i++) {
				Observation obs = parserObservation(jsonArray.getJSONObject(i));
				if (obs != null) {
					publication.getObservation().add(obs);
				}
			}
		}

		// Groups
		if (_jsonObject.has("groups")) {
			ArrayList<MesGroupItem> groups = new ArrayList<MesGroupItem>();
			// Groups are assigned only when the value is an array. Any other form leaves
			// getGroupes at its default instead of an empty list. Entries that parseGroupItem
			// rejects with null are skipped.
			if (_jsonObject.get("groups") instanceof JSONArray) {
				JSONArray arrayTagList = _jsonObject.getJSONArray("groups");
				int tagLength = arrayTagList.length();
				for (int tagCount = 0; tagCount < tagLength; tagCount++) {
					JSONObject groupObject = arrayTagList.getJSONObject(tagCount);
					MesGroupItem groupItem = parseGroupItem(groupObject);
					if (groupItem != null) {
						groups.add(groupItem);
					}
				}
				publication.setGroupes(groups);
			}
		}

		// Same pattern as groups: only an array value replaces the hunts, and entries for which
		// parseLounges returns null are dropped.
		if (_jsonObject.has("hunts")) {
			ArrayList<MesLounges> listHunts = new ArrayList<MesLounges>();
			if (_jsonObject.get("hunts") instanceof JSONArray) {
				JSONArray arrayTagList = _jsonObject.getJSONArray("hunts");
				int tagLength = arrayTagList.length();
				for (int tagCount = 0; tagCount < tagLength; tagCount++) {
					JSONObject groupObject = arrayTagList.getJSONObject(tagCount);
					MesLounges groupItem = parseLounges(groupObject);
					if (groupItem != null)
						listHunts.add(groupItem);
				}
				publication.setHunts(listHunts);
			}

		}
		if (_jsonObject.has("shareusers")) {
			ArrayList<ShareUser> users = new ArrayList<ShareUser>();
			if (_jsonObject.get("shareusers") instanceof JSONArray) {
				JSONArray arrayTagList = _jsonObject.getJSONArray("shareusers");
				int tagLength = arrayTagList.length();
				for (int tagCount = 0; tagCount < tagLength; tagCount++) {
					JSONObject groupObject = arrayTagList.getJSONObject(tagCount);
					ShareUser user = new ShareUser();
					if (groupObject.has("id"))
						user.id = groupObject.getString("id");
					if (groupObject.has("fullname"))
						user.name = groupObject.getString("fullname");
					// Each share user is added even when "id" or "fullname" is missing, so the
					// list length always matches the array length.
					users.add(user);
				}
				publication.setUsers(users);
			}

		}

		// getJSONObject throws for a non-object "mobile_markers" value, which propagates out of
		// this method.
		if (_jsonObject.has("mobile_markers")) {
			JSONObject markerObject = _jsonObject.getJSONObject("mobile_markers");
			if (markerObject.has("picto"))
				publication.setMarkerPicto(markerObject.getString("picto"));
			if (markerObject.has("photo"))
				publication.setMarkerPhoto(markerObject.getString("photo"));
		}

		// The color block is read only when it is an object. Its id is an int, while its name and
		// color value are kept as strings.
		if (_jsonObject.has("color") && _jsonObject.get("color") instanceof JSONObject) {
			JSONObject jsonObject = _jsonObject.getJSONObject("color");
			ColorItem colorItem = new ColorItem();

			if (jsonObject.has("id"))
				colorItem.id = jsonObject.getInt("id");

			if (jsonObject.has("name"))
				colorItem.name = jsonObject.getString("name");

			if (jsonObject.has("color"))
				colorItem.color = jsonObject.getString("color");

			publication.setColor(colorItem);
		}
		// A missing "c_updated" is stored explicitly as 0, so a reused or default bean never keeps
		// a stale timestamp.
		if (_jsonObject.has("c_updated")) {
			publication.setUpdatedTime(_jsonObject.getLong("c_updated"));
		} else {
			publication.setUpdatedTime(0);
		}

		return publication;

	}

	/**
	 * Parse publication object on MAP
	 *
	 * @param carteLocal
	 * @return the publication, or null when carteLocal is null
	 */
	public static Publications parsePublicationOnMap(CarteLocal carteLocal) {
		// Rebuilds a displayable publication from a row cached for the map, not from JSON. The
		// bean is created before the null check, but null input still returns null.
		Publications publication = new Publications();
		if (carteLocal == null)
			return null;

		// Concatenating with "" turns the row's numeric ids and coordinates into the strings the
		// Publications setters take.
		publication.setPostId(carteLocal.postId + "");
		publication.setOwnerId(carteLocal.ownerId + "");

		publication.setMarkerPicto(carteLocal.picto);
		publication.setLegend(carteLocal.legend);
		publication.setLati(carteLocal.lat + "");
		publication.setLongi(carteLocal.lon + "");
		publication.setGeoLoc("true");
		publication.setMediaType(carteLocal.type);
		publication.setShare(carteLocal.sharing + "");
		publication.setOwnerFirstName(carteLocal.ownerName);
		// The row has a single owner name. It goes into the first-name field and the last name is
		// set empty so that joining the two adds nothing.
		publication.setOwnerLastName("");
		publication.setContent(carteLocal.text);

		try {
			// createdTime is multiplied by 1000 before formatting, so the row stores seconds.
			// Example: 1500000000 becomes 1500000000000 ms and is formatted with the offset
			// pattern. If formatting throws, updateTime is also skipped because it sits in the
			// same try.
			publication.setCreated(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", (carteLocal.createdTime * 1000)));
			publication.setUpdatedTime(carteLocal.updateTime);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (!TextUtils.isEmpty(carteLocal.groups)) {
			ArrayList<MesGroupItem> listGroups = new ArrayList<MesGroupItem>();
			GroupDB groupDB = GroupDB.getInstance();
			// The stored list may keep JSON brackets. Example: "[3,7]" splits into "[3" and "7]",
			// and stripping the brackets gives 3 and 7. A non-numeric piece makes Integer.parseInt
			// throw NumberFormatException, which nothing here catches.
			String groupIds[] = carteLocal.groups.split(",");
			for (int nI = 0; nI < groupIds.length; nI++) {
				int groupId = Integer.parseInt(groupIds[nI].replace("[", "").replace("]", ""));
				// Each id is looked up in the local group table, and ids with no local row are
				// left out. The publication therefore lists only groups stored on the device.
				MesGroupItem groupItem = groupDB.get(groupId);
				if (groupItem != null)
					listGroups.add(groupItem);
			}
			publication.setGroupes(listGroups);
		}
		if (!TextUtils.isEmpty(carteLocal.hunts)) {
			ArrayList<MesLounges> listLounges = new ArrayList<MesLounges>();
			HuntDB huntDB = HuntDB.getInstance();
			String huntIds[] = carteLocal.hunts.split(",");
			for (int nI = 0; nI < huntIds.length; nI++) {
				int huntId = Integer.parseInt(huntIds[nI].replace("[", "").replace("]", ""));
				// Same lookup as for groups, against the local hunt table: unknown hunt ids are
				// silently dropped.
				MesLounges lounges = huntDB.get(huntId);
				if (lounges != null)
					listLounges.add(lounges);
			}
			publication.setHunts(listLounges);
		}
		return publication;

	}

	/**
	 * Parse agenda object on MAP
	 *
	 * @param lounges
	 * @return the publication, or null when lounges is null
	 */
	public static Publications parseAgendaOnMap(MesLounges lounges) {
		// Wraps an agenda entry so it can go through the same map code as publications. Only ids
		// and the meeting coordinates are filled. Null input returns null.
		Publications publication = new Publications();
		if (lounges == null)
			return null;

		publication.setPostId(lounges.getLoungeId() + "");
		publication.setOwnerId(lounges.getOwnerId() + "");
		publication.setLati(lounges.getMeetingLat() + "");
		publication.setLongi(lounges.getMeetingLon() + "");
		// Agenda markers are distinguished by this media type value rather than by a separate
		// field, and sharing is fixed at "0".
		publication.setMediaType("AGENDA_TYPE");
		publication.setShare("0");
		return publication;
	}

	/**
	 * Parse comment object
	 *
	 * @param _jsonObject
	 * @param _strPostId
	 * @return the comment, or null on a parse error
	 */
	public static Comments parseComment(JSONObject _jsonObject, String _strPostId) {

		// Returns null on any JSONException so that callers can skip one broken comment. The post
		// id comes from the argument because the comment object is parsed without it.
		Comments comment = null;

		try {
			comment = new Comments();
			if (_jsonObject.has("id"))
				comment.setCommentId(_jsonObject.getString("id"));

			if (_jsonObject.has("created"))
				comment.setCreated(_jsonObject.getString("created"));

			if (_jsonObject.has("content"))
				comment.setContent(_jsonObject.getString("content"));

			// The like count is read as a string and then parsed. A non-numeric string throws
			// NumberFormatException, which is not the JSONException caught below.
			if (_jsonObject.has("likes"))
				comment.setLikesCount(Integer.parseInt(_jsonObject.getString("likes")));

			if (_jsonObject.has("isUserLike")) {
				Object _objIsUserLike = _jsonObject.get("isUserLike");
				if (_objIsUserLike instanceof Boolean)
					comment.setUserLike(_jsonObject.getBoolean("isUserLike"));
				else if (_objIsUserLike instanceof Integer)
					comment.setUserLike(_jsonObject.getInt("isUserLike") == 1);
			}
			if (_jsonObject.has("owner")) {
				JSONObject jsonObject = _jsonObject.getJSONObject("owner");
				if (jsonObject.has("id"))
					comment.setOwnerId(jsonObject.getString("id"));

				if (jsonObject.has("firstname"))
					comment.setOwnerFirstName(jsonObject.getString("firstname"));

				if (jsonObject.has("lastname"))
					comment.setOwnerLastName(jsonObject.getString("lastname"));

				if (jsonObject.has("photo"))
					comment.setOwnerProfilePicture(jsonObject.getString("photo"));
				else if (jsonObject.has("profilepicture"))
					comment.setOwnerProfilePicture(jsonObject.getString("profilepicture"));

				if (jsonObject.has("usertag"))
					comment.setOwnerUserTag(jsonObject.getString("usertag"));

			}

			// Set last, after every JSON read succeeded. A comment that fails earlier is discarded
			// anyway through the null return.
			comment.setPostId(_strPostId);

		} catch (JSONException _e) {
			Logger.d(DataParseUtils.class.getSimpleName() + ".parseComment", "", _e);
			comment = null;
		}

		return comment;

	}

	/**
	 * Parses a hunt, called a lounge here, including the current user's membership under
	 * "connected". Any JSONException returns null. Callers in this class skip null results, except
	 * parserDiscussion, which reads the name straight away.
	 */
	public static MesLounges parseLounges(JSONObject _jsonObject) {
		MesLounges lounges = new MesLounges();

		try {

			if (_jsonObject.has("id"))
				lounges.setLoungeId(_jsonObject.getInt("id"));

			if (_jsonObject.has("owner")) {
				JSONObject ownerObject = _jsonObject.getJSONObject("owner");
				if (ownerObject.has("id")) {
					lounges.setOwnerId(ownerObject.getString("id"));
				}
				if (ownerObject.has("firstname")) {
					lounges.setOwnerFirstName(ownerObject.getString("firstname"));
				}
				if (ownerObject.has("lastname")) {
					lounges.setOwnerLastName(ownerObject.getString("lastname"));
				}
				if (ownerObject.has("fullname")) {
					lounges.setOwnerFullName(ownerObject.getString("fullname"));
				}
				if (ownerObject.has("usertag")) {
					lounges.setOwnerUserTag(ownerObject.getString("usertag"));
				}
				// Here "profilepicture" takes priority over "photo", the opposite of the owner
				// order in parsePublication and parseComment.
				if (ownerObject.has("profilepicture")) {
					lounges.setOwnerUserPhoto(ownerObject.getString("profilepicture"));
				} else if (ownerObject.has("photo")) {
					lounges.setOwnerUserPhoto(ownerObject.getString("photo"));
				}
			}

			if (_jsonObject.has("geolocation")) {
				Object objTemp = _jsonObject.get("geolocation");
				// geolocation may be an int or a boolean. Only 1 and 0 are mapped for ints, and
				// any other number leaves the flag at its current value.
				if (objTemp instanceof Integer) {
					int lounge_geolocation = _jsonObject.getInt("geolocation");
					if (lounge_geolocation == 1) {
						lounges.setGeoLocation(true);
					} else if (lounge_geolocation == 0) {
						lounges.setGeoLocation(false);
					}
				} else if (objTemp instanceof Boolean) {
					lounges.setGeoLocation(_jsonObject.getBoolean("geolocation"));
				}
			}

			// Two address layouts are accepted. A flat "meetingAddress" object wins. Otherwise
			// "meeting" is read with a nested "address" and its begin and end dates. Only one of
			// the two is ever read.
			if (_jsonObject.has("meetingAddress")) {
				JSONObject addressObject = _jsonObject.getJSONObject("meetingAddress");
				// geoLocation
				if (addressObject.has("address")) {
					lounges.setMeetingAddress(addressObject.getString("address"));
				}
				if (addressObject.has("latitude")) {
					lounges.setMeetingLat(addressObject.getString("latitude"));
				}
				if (addressObject.has("longitude")) {
					lounges.setMeetingLon(addressObject.getString("longitude"));
				}
			} else if (_jsonObject.has("meeting")) { // meeting Place
				JSONObject meetingObject = _jsonObject.getJSONObject("meeting");
				if (meetingObject.has("address")) {
					JSONObject addressObject = meetingObject.getJSONObject("address");
					// geoLocation
					if (addressObject.has("address")) {
						lounges.setMeetingAddress(addressObject.getString("address"));
					}
					if (addressObject.has("latitude")) {
						lounges.setMeetingLat(addressObject.getString("latitude"));
					}
					if (addressObject.has("longitude")) {
						lounges.setMeetingLon(addressObject.getString("longitude"));
					}
				}

				if (meetingObject.has("date_begin"))
					lounges.setMeetingDate(meetingObject.getString("date_begin"));

				if (meetingObject.has("date_end"))
					lounges.setEndDate(meetingObject.getString("date_end"));
			}

			if (_jsonObject.has("access"))
				lounges.setAccess(_jsonObject.getInt("access"));

			if (_jsonObject.has("name"))
				lounges.setLoungeName(_jsonObject.getString("name"));

			if (_jsonObject.has("loungetag"))
				lounges.setLoungeTag(_jsonObject.getString("loungetag"));

			if (_jsonObject.has("description"))
				lounges.setDescription(_jsonObject.getString("description"));

			if (_jsonObject.has("nbSubscribers"))
				lounges.setNbSubscribers(_jsonObject.getInt("nbSubscribers"));

			if (_jsonObject.has("nbParticipants"))
				lounges.setNbParticipants(_jsonObject.getInt("nbParticipants"));

			if (_jsonObject.has("photo"))
				lounges.setPhoto(_jsonObject.getString("photo"));

			// Read after the "meeting" block, so top-level "meetingDate" and "endDate" replace
			// meeting.date_begin and date_end when both layouts send dates.
			if (_jsonObject.has("meetingDate"))
				lounges.setMeetingDate(_jsonObject.getString("meetingDate"));

			if (_jsonObject.has("endDate"))
				lounges.setEndDate(_jsonObject.getString("endDate"));

			// An object under "connected" means the current user is a subscriber and its details
			// are read. Any other value, such as false, marks the lounge not connected. A missing
			// key leaves the connected flag at the bean default.
			if (_jsonObject.has("connected")) {
				if (_jsonObject.get("connected") instanceof JSONObject) {
					JSONObject connectedObject = _jsonObject.getJSONObject("connected");
					if (connectedObject.has("user")) {
						JSONObject userObject = connectedObject.getJSONObject("user");
						if (userObject.has("id"))
							lounges.setSubscriberId(userObject.getString("id"));
						if (userObject.has("fullname"))
							lounges.setSubscriberFullName(userObject.getString("fullname"));
						if (userObject.has("usertag"))
							lounges.setSubscriberuserTag(userObject.getString("usertag"));
						if (userObject.has("profilepicture")) {
							lounges.setSubscriberProfilePicture(userObject.getString("profilepicture"));
						}
					}

					if (connectedObject.has("quiet")) {
						Object objTemp = connectedObject.get("quiet");

						if (objTemp instanceof Integer) {
							int quiet = connectedObject.getInt("quiet");
							if (quiet == 1) {
								lounges.setSubscriberQuiet(true);
							} else if (quiet == 0) {
								lounges.setSubscriberQuiet(false);
							}
						} else if (objTemp instanceof Boolean) {
							lounges.setSubscriberQuiet(connectedObject.getBoolean("quiet"));
						}

					}

					if (connectedObject.has("geolocation")) {
						Object objTemp = connectedObject.get("geolocation");
						if (objTemp instanceof Integer) {
							int geoloc = connectedObject.getInt("geolocation");
							if (geoloc == 1) {
								lounges.setSubscriberGeoLocation(true);
							} else if (geoloc == 0) {
								lounges.setSubscriberGeoLocation(false);
							}
						} else if (objTemp instanceof Boolean) {
							lounges.setSubscriberGeoLocation(connectedObject.getBoolean("geolocation"));
						}
					}

					if (connectedObject.has("publicComment"))
						lounges.setSubscriberPublicComment(connectedObject.getString("publicComment"));
					if (connectedObject.has("participation"))
						lounges.setSubscriberparticipation(connectedObject.getInt("participation"));

					if (connectedObject.has("access"))
						lounges.setSubscriberAccess(connectedObject.getInt("access"));

					// The admin flag follows the subscriber access just read. Example: access 3
					// gives isAdmin 1, and access 2 gives 0. This happens only in the connected
					// branch, so a non-connected lounge keeps the default.
					if (lounges.getSubscriberAccess() == 3)
						lounges.setIsAdmin(1);
					else
						lounges.setIsAdmin(0);

					lounges.setConnected(true);
				} else {
					lounges.setConnected(false);
				}
			}
			if (_jsonObject.has("nbAdmins"))
				lounges.setNbAdmins(_jsonObject.getInt("nbAdmins"));

			if (_jsonObject.has("nbPending"))
				lounges.setNbPending(_jsonObject.getInt("nbPending"));

			// Recomputed from the bean, so it also works when no "connected" object was sent. The
			// subscriber access then keeps its default and the non-admin branch runs.
			boolean isAdmin = false;
			if (lounges.getSubscriberAccess() == 3) // 3 for admin connected
				isAdmin = true;

			// Admins read the allow_* limits from a nested "limitation" object when present, and
			// fall back to top-level keys otherwise. Non-admins always read top-level keys.
			if (isAdmin) {
				if (_jsonObject.has("limitation")) {
					JSONObject limitObject = _jsonObject.getJSONObject("limitation");

					if (limitObject.has("allow_show"))
						lounges.setAllowshow(limitObject.getInt("allow_show"));
					if (limitObject.has("allow_add"))
						lounges.setAllowAdd(limitObject.getInt("allow_add"));
					if (limitObject.has("allow_show_chat"))
						lounges.setAllowshowChat(limitObject.getInt("allow_show_chat"));
					if (limitObject.has("allow_add_chat"))
						lounges.setAllowAddChat(limitObject.getInt("allow_add_chat"));
				} else {

					if (_jsonObject.has("allow_show"))
						lounges.setAllowshow(_jsonObject.getInt("allow_show"));
					if (_jsonObject.has("allow_add"))
						lounges.setAllowAdd(_jsonObject.getInt("allow_add"));
					if (_jsonObject.has("allow_show_chat"))
						lounges.setAllowshowChat(_jsonObject.getInt("allow_show_chat"));
					if (_jsonObject.has("allow_add_chat"))
						lounges.setAllowAddChat(_jsonObject.getInt("allow_add_chat"));
				}
			} else {
				if (_jsonObject.has("allow_show"))
					lounges.setAllowshow(_jsonObject.getInt("allow_show"));
				if (_jsonObject.has("allow_add"))
					lounges.setAllowAdd(_jsonObject.getInt("allow_add"));
				if (_jsonObject.has("allow_show_chat"))
					lounges.setAllowshowChat(_jsonObject.getInt("allow_show_chat"));
				if (_jsonObject.has("allow_add_chat"))
					lounges.setAllowAddChat(_jsonObject.getInt("allow_add_chat"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return lounges;
	}

	/**
	 * Reads the compact lounge summary shown on the live dashboard. Coordinates are read as
	 * doubles here, unlike the string coordinates in parseLounges, and any JSONException returns
	 * null.
	 */
	public static LiveDashboardData parseLiveDashboard(JSONObject _jsonObject) {

		LiveDashboardData liveDashboardData = new LiveDashboardData();

		try {
			if (_jsonObject.has("id")) {
				liveDashboardData.setId(_jsonObject.getInt("id"));
			}
			// getJSONObject throws when "geolocation" is not an object. The catch below then
			// returns null for the whole item.
			if (_jsonObject.has("geolocation")) {
				JSONObject geoObject = _jsonObject.getJSONObject("geolocation");
				if (geoObject.has("latitude"))
					liveDashboardData.setLat(geoObject.getDouble("latitude"));
				if (geoObject.has("longitude"))
					liveDashboardData.setLng(geoObject.getDouble("longitude"));
			}
			if (_jsonObject.has("name"))
				liveDashboardData.setName(_jsonObject.getString("name"));
			if (_jsonObject.has("date_begin"))
				liveDashboardData.setDateStart(_jsonObject.getString("date_begin"));
			if (_jsonObject.has("date_end"))
				liveDashboardData.setDateEnd(_jsonObject.getString("date_end"));

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return liveDashboardData;

	}

	/**
	 * A leaner variant of parseLounges for agenda and live lists. It accepts only the nested
	 * "meeting" layout, derives the geolocation flag from the coordinates, and skips the nbAdmins,
	 * nbPending, publicComment and isAdmin fields. It returns null on JSONException.
	 */
	public static MesLounges parseHuntAgenda(JSONObject _jsonObject) {
		MesLounges lounges = new MesLounges();

		try {

			if (_jsonObject.has("id"))
				lounges.setLoungeId(_jsonObject.getInt("id"));
			if (_jsonObject.has("owner")) {
				JSONObject ownerObject = _jsonObject.getJSONObject("owner");
				if (ownerObject.has("id")) {
					lounges.setOwnerId(ownerObject.getString("id"));
				}
				if (ownerObject.has("firstname")) {
					lounges.setOwnerFirstName(ownerObject.getString("firstname"));
				}
				if (ownerObject.has("lastname")) {
					lounges.setOwnerLastName(ownerObject.getString("lastname"));
				}
				if (ownerObject.has("fullname")) {
					lounges.setOwnerFullName(ownerObject.getString("fullname"));
				}
				if (ownerObject.has("usertag")) {
					lounges.setOwnerUserTag(ownerObject.getString("usertag"));
				}
				if (ownerObject.has("profilepicture")) {
					lounges.setOwnerUserPhoto(ownerObject.getString("profilepicture"));
				} else if (ownerObject.has("photo")) {
					lounges.setOwnerUserPhoto(ownerObject.getString("photo"));
				}
			}

			if (_jsonObject.has("meeting")) { // meeting Place
				JSONObject meetingObject = _jsonObject.getJSONObject("meeting");
				if (meetingObject.has("address")) {
					JSONObject addressObject = meetingObject.getJSONObject("address");
					// geoLocation
					if (addressObject.has("latitude")) {
						lounges.setMeetingLat(addressObject.getString("latitude"));
					}
					if (addressObject.has("longitude")) {
						lounges.setMeetingLon(addressObject.getString("longitude"));
					}
					if (addressObject.has("address")) {
						lounges.setMeetingAddress(addressObject.getString("address"));
					}
				}

				if (meetingObject.has("date_begin"))
					lounges.setMeetingDate(meetingObject.getString("date_begin"));

				if (meetingObject.has("date_end"))
					lounges.setEndDate(meetingObject.getString("date_end"));

				// The flag is set true only when both coordinates are non-empty strings. If either
				// is missing the flag keeps its default, because this method never sets it false.
				if (!TextUtils.isEmpty(lounges.getMeetingLat()) && !TextUtils.isEmpty(lounges.getMeetingLon()))
					lounges.setGeoLocation(true);
			}

			if (_jsonObject.has("access"))
				lounges.setAccess(_jsonObject.getInt("access"));

			if (_jsonObject.has("name"))
				lounges.setLoungeName(_jsonObject.getString("name"));

			if (_jsonObject.has("loungetag"))
				lounges.setLoungeTag(_jsonObject.getString("loungetag"));

			if (_jsonObject.has("description"))
				lounges.setDescription(_jsonObject.getString("description"));

			if (_jsonObject.has("nbSubscribers"))
				lounges.setNbSubscribers(_jsonObject.getInt("nbSubscribers"));

			if (_jsonObject.has("nbParticipants"))
				lounges.setNbParticipants(_jsonObject.getInt("nbParticipants"));

			if (_jsonObject.has("photo"))
				lounges.setPhoto(_jsonObject.getString("photo"));

			// Same membership rules as parseLounges, plus a fallback to "photo" when the connected
			// user has no "profilepicture".
			if (_jsonObject.has("connected")) {
				if (_jsonObject.get("connected") instanceof JSONObject) {
					JSONObject connectedObject = _jsonObject.getJSONObject("connected");
					if (connectedObject.has("user")) {
						JSONObject userObject = connectedObject.getJSONObject("user");
						if (userObject.has("id"))
							lounges.setSubscriberId(userObject.getString("id"));
						if (userObject.has("fullname"))
							lounges.setSubscriberFullName(userObject.getString("fullname"));
						if (userObject.has("usertag"))
							lounges.setSubscriberuserTag(userObject.getString("usertag"));
						if (userObject.has("profilepicture")) {
							lounges.setSubscriberProfilePicture(userObject.getString("profilepicture"));
						} else if (userObject.has("photo")) {
							lounges.setSubscriberProfilePicture(userObject.getString("photo"));
						}
					}

					if (connectedObject.has("quiet")) {
						Object objTemp = connectedObject.get("quiet");

						if (objTemp instanceof Integer) {
							int quiet = connectedObject.getInt("quiet");
							if (quiet == 1) {
								lounges.setSubscriberQuiet(true);
							} else if (quiet == 0) {
								lounges.setSubscriberQuiet(false);
							}
						} else if (objTemp instanceof Boolean) {
							lounges.setSubscriberQuiet(connectedObject.getBoolean("quiet"));
						}

					}

					if (connectedObject.has("geolocation")) {
						Object objTemp = connectedObject.get("geolocation");
						if (objTemp instanceof Integer) {
							int geoloc = connectedObject.getInt("geolocation");
							if (geoloc == 1) {
								lounges.setSubscriberGeoLocation(true);
							} else if (geoloc == 0) {
								lounges.setSubscriberGeoLocation(false);
							}
						} else if (objTemp instanceof Boolean) {
							lounges.setSubscriberGeoLocation(connectedObject.getBoolean("geolocation"));
						}
					}

					if (connectedObject.has("participation"))
						lounges.setSubscriberparticipation(connectedObject.getInt("participation"));

					if (connectedObject.has("access"))
						lounges.setSubscriberAccess(connectedObject.getInt("access"));
					lounges.setConnected(true);
				} else {
					lounges.setConnected(false);
				}
			}

			// Computed from subscriber access after the connected block. With access 3, the
			// allow_* limits come from "limitation" if present, or from top-level keys otherwise.
			boolean isAdmin = false;
			if (lounges.getSubscriberAccess() == 3) // 3 for admin connected
				isAdmin = true;

			if (isAdmin) {
				if (_jsonObject.has("limitation")) {
					JSONObject limitObject = _jsonObject.getJSONObject("limitation");

					if (limitObject.has("allow_show"))
						lounges.setAllowshow(limitObject.getInt("allow_show"));
					if (limitObject.has("allow_add"))
						lounges.setAllowAdd(limitObject.getInt("allow_add"));
					if (limitObject.has("allow_show_chat"))
						lounges.setAllowshowChat(limitObject.getInt("allow_show_chat"));
					if (limitObject.has("allow_add_chat"))
						lounges.setAllowAddChat(limitObject.getInt("allow_add_chat"));
				} else {

					if (_jsonObject.has("allow_show"))
						lounges.setAllowshow(_jsonObject.getInt("allow_show"));
					if (_jsonObject.has("allow_add"))
						lounges.setAllowAdd(_jsonObject.getInt("allow_add"));
					if (_jsonObject.has("allow_show_chat"))
						lounges.setAllowshowChat(_jsonObject.getInt("allow_show_chat"));
					if (_jsonObject.has("allow_add_chat"))
						lounges.setAllowAddChat(_jsonObject.getInt("allow_add_chat"));
				}
			} else {
				if (_jsonObject.has("allow_show"))
					lounges.setAllowshow(_jsonObject.getInt("allow_show"));
				if (_jsonObject.has("allow_add"))
					lounges.setAllowAdd(_jsonObject.getInt("allow_add"));
				if (_jsonObject.has("allow_show_chat"))
					lounges.setAllowshowChat(_jsonObject.getInt("allow_show_chat"));
				if (_jsonObject.has("allow_add_chat"))
					lounges.setAllowAddChat(_jsonObject.getInt("allow_add_chat"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return lounges;
	}

	// group Validation
	public static GroupValidation parseGroupValidation(JSONObject _jsonObject) {

		// Parses a pending membership request that pairs a user with a group. Any exception, not
		// only JSONException, discards the whole request and returns null.
		GroupValidation groupValidation;
		try {
			groupValidation = new GroupValidation();
			if (_jsonObject.has("user")) {
				JSONObject userObject = _jsonObject.getJSONObject("user");
				if (userObject.has("id"))
					groupValidation.userId = userObject.getString("id");
				if (userObject.has("fullname"))
					groupValidation.userFullname = userObject.getString("fullname");
				if (userObject.has("usertag"))
					groupValidation.userTag = userObject.getString("usertag");
				if (userObject.has("photo"))
					groupValidation.userPhoto = userObject.getString("photo");
			}

			if (_jsonObject.has("group")) {
				JSONObject groupObject = _jsonObject.getJSONObject("group");
				if (groupObject.has("id"))
					groupValidation.groupId = groupObject.getString("id");
				if (groupObject.has("access"))
					groupValidation.groupAccess = groupObject.getInt("access");
				if (groupObject.has("name"))
					groupValidation.groupName = groupObject.getString("name");
				if (groupObject.has("grouptag"))
					groupValidation.groupTag = groupObject.getString("grouptag");
				if (groupObject.has("description"))
					groupValidation.groupDesc = groupObject.getString("description");
				if (groupObject.has("nbSubscribers"))
					groupValidation.groupNbSubscribers = groupObject.getInt("nbSubscribers");
				if (groupObject.has("photo"))
					groupValidation.groupPhoto = groupObject.getString("photo");
				if (groupObject.has("nbAdmins"))
					groupValidation.groupNbAdmins = groupObject.getInt("nbAdmins");
				if (groupObject.has("nbPending"))
					groupValidation.groupNbPending = groupObject.getInt("nbPending");
			}
		} catch (Exception e) {
			return null;
		}

		return groupValidation;
	}

	/**
	 * Parses a group, the current user's subscription and the posting limits. On JSONException it
	 * prints the trace and returns null, which parsePublication skips and parserEntityGroups
	 * stores as a null entry.
	 */
	public static MesGroupItem parseGroupItem(JSONObject _jsonObject) {
		try {
			MesGroupItem groupItem = new MesGroupItem();

			if (_jsonObject.has("id"))
				groupItem.setGroupID(_jsonObject.getInt("id"));

			if (_jsonObject.has("owner")) {
				JSONObject ownerObject = _jsonObject.getJSONObject("owner");
				if (ownerObject.has("id")) {
					// Owner and subscriber ids are read as ints here, whereas the lounge parsers
					// keep them as strings. A non-numeric id throws and yields null.
					groupItem.setOwnerId(ownerObject.getInt("id"));
				}
				if (ownerObject.has("firstname")) {
					groupItem.setOwnerFirstName(ownerObject.getString("firstname"));
				}
				if (ownerObject.has("lastname")) {
					groupItem.setOwnerLastName(ownerObject.getString("lastname"));
				}
				if (ownerObject.has("usertag")) {
					groupItem.setOwnerUserTag(ownerObject.getString("usertag"));
				}
				if (ownerObject.has("profilepicture")) {
					groupItem.setOwnerUserPhoto(ownerObject.getString("profilepicture"));
				}
			}

			if (_jsonObject.has("access"))
				groupItem.setAccess(_jsonObject.getInt("access"));

			if (_jsonObject.has("name"))
				groupItem.setGroupName(_jsonObject.getString("name"));

			if (_jsonObject.has("grouptag"))
				groupItem.setGroupTag(_jsonObject.getString("grouptag"));

			if (_jsonObject.has("description"))
				groupItem.setDesc(_jsonObject.getString("description"));

			if (_jsonObject.has("nbSubscribers")) {
				groupItem.setNbSubscribers(_jsonObject.getInt("nbSubscribers"));
			}
			if (_jsonObject.has("photo"))
				groupItem.setPhoto(_jsonObject.getString("photo"));

			// Unlike the lounge parsers, a non-object "connected" value leaves the subscription
			// fields untouched and sets no connected flag.
			if (_jsonObject.has("connected")) {
				if (_jsonObject.get("connected") instanceof JSONObject) {
					JSONObject connectedObject = _jsonObject.getJSONObject("connected");
					if (connectedObject.has("user")) {
						JSONObject userObj = connectedObject.getJSONObject("user");
						if (userObj.has("id"))
							groupItem.setSubscriberId(userObj.getInt("id"));
						if (userObj.has("firstname"))
							groupItem.setSubscriberFName(userObj.getString("firstname"));
						if (userObj.has("lastname"))
							groupItem.setSubscriberuserLName(userObj.getString("lastname"));
						if (userObj.has("usertag"))
							groupItem.setSubscriberuserTag(userObj.getString("usertag"));
					}

					if (connectedObject.has("access"))
						groupItem.setSubscriberAccess(connectedObject.getInt("access"));

					if (connectedObject.has("mailable"))
						;

					if (connectedObject.has("created"))
						groupItem.setSubscriberCreated(connectedObject.getString("created"));

					if (connectedObject.has("updated"))
						groupItem.setSubscriberUpdated(connectedObject.getString("updated"));
				}
			}
			if (_jsonObject.has("nbAdmins"))
				groupItem.setNbAdmins(_jsonObject.getInt("nbAdmins"));

			if (_jsonObject.has("nbPending"))
				groupItem.setNbPending(_jsonObject.getInt("nbPending"));

			if (_jsonObject.has("nbSubscribers"))
				groupItem.setNbSubscribers(_jsonObject.getInt("nbSubscribers"));

			// Admin status compares subscriber access with MesGroupItem.ADMIN_ACCESS rather than a
			// literal.
			boolean isAdmin = false;
			if (groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) // 3 for admin connected
				isAdmin = true;

			// Admins take limits only from "limitation". Without that object their allow_* values
			// keep the bean defaults, with no top-level fallback as in the lounge parsers.
			if (isAdmin) {
				if (_jsonObject.has("limitation")) {
					JSONObject limitObject = _jsonObject.getJSONObject("limitation");
					if (limitObject.has("allow_show"))
						groupItem.setAllowshow(limitObject.getInt("allow_show"));
					if (limitObject.has("allow_add"))
						groupItem.setAllowAdd(limitObject.getInt("allow_add"));
					if (limitObject.has("allow_show_chat"))
						groupItem.setAllowshowChat(limitObject.getInt("allow_show_chat"));
					if (limitObject.has("allow_add_chat"))
						groupItem.setAllowAddChat(limitObject.getInt("allow_add_chat"));
				}
			} else {
				if (_jsonObject.has("allow_show"))
					groupItem.setAllowshow(_jsonObject.getInt("allow_show"));
				if (_jsonObject.has("allow_add"))
					groupItem.setAllowAdd(_jsonObject.getInt("allow_add"));
				if (_jsonObject.has("allow_show_chat"))
					groupItem.setAllowshowChat(_jsonObject.getInt("allow_show_chat"));
				if (_jsonObject.has("allow_add_chat"))
					groupItem.setAllowAddChat(_jsonObject.getInt("allow_add_chat"));

			}
			// Stored as 1 or 0 in every successful parse, so a non-admin is never left with an
			// older value.
			groupItem.setIsAdmin(isAdmin ? 1 : 0);
			return groupItem;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Parses one member entry of a lounge, with the user nested under "user" and membership fields
	 * at the top level. Any exception returns null after printing the trace.
	 */
	public static TousLesMembers parseTousLesMember(JSONObject userObject) {
		TousLesMembers tousLesMembers;
		try {
			tousLesMembers = new TousLesMembers();
			if (userObject.has("user")) {
				JSONObject userObj = userObject.getJSONObject("user");
				if (userObj.has("id"))
					tousLesMembers.setUserId(userObj.getString("id"));
				if (userObj.has("fullname"))
					tousLesMembers.setUserFullName(userObj.getString("fullname"));
				if (userObj.has("usertag"))
					tousLesMembers.setUserTag(userObj.getString("usertag"));
				if (userObj.has("profilepicture"))
					tousLesMembers.setUserPhoto(userObj.getString("profilepicture"));
			}

			if (userObject.has("access"))
				tousLesMembers.setAccess(userObject.getInt("access"));
			if (userObject.has("geolocation"))
				tousLesMembers.setGeolocation(userObject.getString("geolocation"));
			// A missing participation is stored as -1, kept apart from any value the server sends.
			if (userObject.has("participation"))
				tousLesMembers.setParticipation(userObject.getInt("participation"));
			else
				tousLesMembers.setParticipation(-1);

			if (userObject.has("created"))
				tousLesMembers.setCreated(userObject.getString("created"));
			if (userObject.has("updated"))
				tousLesMembers.setUpdated(userObject.getString("updated"));

			// Only key presence is tested. An entry sending "isFriend": false is still marked as a
			// friend, because has() ignores the value.
			if (userObject.has("isFriend") || userObject.has("friendship")) {
				tousLesMembers.setFriend(true);
			} else {
				tousLesMembers.setFriend(false);
			}
		} catch (Exception e) {
			tousLesMembers = null;
			e.printStackTrace();

		}

		return tousLesMembers;
	}

	/**
	 * Second member format. The picture comes from "photo", friendship from whether
	 * "user.relation" is an object, and the member's private and public comments are also read.
	 */
	public static TousLesMembers parseTousLesMemberV2(JSONObject userObject) {
		TousLesMembers tousLesMembers;
		try {
			tousLesMembers = new TousLesMembers();
			if (userObject.has("user")) {
				JSONObject userObj = userObject.getJSONObject("user");
				if (userObj.has("id"))
					tousLesMembers.setUserId(userObj.getString("id"));
				if (userObj.has("fullname"))
					tousLesMembers.setUserFullName(userObj.getString("fullname"));
				if (userObj.has("usertag"))
					tousLesMembers.setUserTag(userObj.getString("usertag"));
				if (userObj.has("photo"))
					tousLesMembers.setUserPhoto(userObj.getString("photo"));

				// The friend flag is set only inside the "user" block. An entry without "user"
				// leaves it at the bean default.
				if (userObj.has("relation")) {

					if (userObj.get("relation") instanceof JSONObject) {
						tousLesMembers.setFriend(true);
					} else
						tousLesMembers.setFriend(false);
				} else
					tousLesMembers.setFriend(false);

			}

			if (userObject.has("access"))
				tousLesMembers.setAccess(userObject.getInt("access"));
			if (userObject.has("geolocation"))
				tousLesMembers.setGeolocation(userObject.getString("geolocation"));
			if (userObject.has("participation"))
				tousLesMembers.setParticipation(userObject.getInt("participation"));
			else
				tousLesMembers.setParticipation(-1);

			if (userObject.has("privateComment")) {
				tousLesMembers.setPrivateComment(userObject.getString("privateComment"));
			}
			if (userObject.has("publicComment")) {
				tousLesMembers.setPublicComment(userObject.getString("publicComment"));
			}
		} catch (Exception e) {
			tousLesMembers = null;
			e.printStackTrace();

		}

		return tousLesMembers;
	}

	/**
	 * Parses a participant given as a flat object with no nested "user". Only id, name,
	 * participation and comments are read.
	 */
	public static TousLesMembers parseNonMember(JSONObject userObject) {
		TousLesMembers tousLesMembers;
		try {
			tousLesMembers = new TousLesMembers();
			if (userObject.has("id"))
				tousLesMembers.setUserId(userObject.getString("id"));

			if (userObject.has("fullname"))
				tousLesMembers.setUserFullName(userObject.getString("fullname"));

			if (userObject.has("participation"))
				tousLesMembers.setParticipation(userObject.getInt("participation"));
			else
				tousLesMembers.setParticipation(-1);
			if (userObject.has("privateComment")) {
				tousLesMembers.setPrivateComment(userObject.getString("privateComment"));
			}
			if (userObject.has("publicComment")) {
				tousLesMembers.setPublicComment(userObject.getString("publicComment"));
			}
			// Always marked as a friend, whatever the JSON holds.
			tousLesMembers.setFriend(true);
		} catch (Exception e) {
			tousLesMembers = null;
			e.printStackTrace();

		}

		return tousLesMembers;
	}

	/**
	 * Group member variant: only user fields, access and the key-presence friend rule. It has no
	 * participation or date fields.
	 */
	public static TousLesMembers parseTousLesGroupMember(JSONObject userObject) {
		TousLesMembers tousLesMembers;
		try {
			tousLesMembers = new TousLesMembers();
			if (userObject.has("user")) {
				JSONObject userObj = userObject.getJSONObject("user");
				if (userObj.has("id"))
					tousLesMembers.setUserId(userObj.getString("id"));
				if (userObj.has("fullname"))
					tousLesMembers.setUserFullName(userObj.getString("fullname"));
				if (userObj.has("usertag"))
					tousLesMembers.setUserTag(userObj.getString("usertag"));
				if (userObj.has("profilepicture"))
					tousLesMembers.setUserPhoto(userObj.getString("profilepicture"));
			}

			if (userObject.has("access"))
				tousLesMembers.setAccess(userObject.getInt("access"));

			if (userObject.has("isFriend") || userObject.has("friendship")) {
				tousLesMembers.setFriend(true);
			} else {
				tousLesMembers.setFriend(false);
			}
		} catch (Exception e) {
			tousLesMembers = null;
			e.printStackTrace();

		}

		return tousLesMembers;
	}

	/**
	 * Parse friends object
	 *
	 * @param _jsonObject
	 * @return the friend, or null on a parse error
	 */
	public static FriendsList parseFriendsList(JSONObject _jsonObject) {
		// Any exception returns null and is logged through Logger.d rather than printed.
		FriendsList friendsList;
		try {
			friendsList = new FriendsList();

			if (_jsonObject.has("id"))
				friendsList.setId(_jsonObject.getString("id"));

			if (_jsonObject.has("firstname"))
				friendsList.setFirstName(_jsonObject.getString("firstname"));

			if (_jsonObject.has("lastname"))
				friendsList.setLastName(_jsonObject.getString("lastname"));

			if (_jsonObject.has("fullname"))
				friendsList.setFullname(_jsonObject.getString("fullname"));

			if (_jsonObject.has("photo"))
				friendsList.setProfilepicture(_jsonObject.getString("photo"));
			else if (_jsonObject.has("profilepicture"))
				friendsList.setProfilepicture(_jsonObject.getString("profilepicture"));

			if (_jsonObject.has("usertag"))
				friendsList.setUserTag(_jsonObject.getString("usertag"));

			// An object under "relation" yields mutualFriends and friendship. A non-object
			// relation resets both to 0 and false. With no relation key at all, a top-level
			// "mutualFriends" is used and friendship is left untouched.
			if (_jsonObject.has("relation")) {
				if (_jsonObject.get("relation") instanceof JSONObject) {
					JSONObject jsonObject = _jsonObject.getJSONObject("relation");
					if (jsonObject.has("mutualFriends"))
						friendsList.setMutualFriends(jsonObject.getInt("mutualFriends"));

					// friendship is true when it is an object, taken as-is when boolean, and false
					// for any other type, including a JSON null.
					if (jsonObject.has("friendship")) {
						Object object = jsonObject.get("friendship");
						if (object instanceof JSONObject) {
							friendsList.setIsfriendship(true);
						} else if (object instanceof Boolean) {
							friendsList.setIsfriendship(jsonObject.getBoolean("friendship"));
						} else {
							friendsList.setIsfriendship(false);
						}
					}
				} else {
					friendsList.setMutualFriends(0);
					friendsList.setIsfriendship(false);
				}
			} else if (_jsonObject.has("mutualFriends"))
				friendsList.setMutualFriends(_jsonObject.getInt("mutualFriends"));

		} catch (Exception e) {
			friendsList = null;
			Logger.d(DataParseUtils.class.getSimpleName() + ".parseFriendsList", "", e);
		}

		return friendsList;

	}

	/**
	 * Parse friendship request object
	 *
	 * @param _jsonObject
	 * @return the request, or null on a parse error
	 */
	public static FriendRequest parseFriendRequest(JSONObject _jsonObject) {
		// Every field is a plain string copy. Any exception returns null after printing the trace.
		FriendRequest friendsRequest;
		try {
			friendsRequest = new FriendRequest();

			if (_jsonObject.has("id"))
				friendsRequest.setUserId(_jsonObject.getString("id"));

			if (_jsonObject.has("courtesy"))
				friendsRequest.setUserCourtesy(_jsonObject.getString("courtesy"));

			if (_jsonObject.has("fullname"))
				friendsRequest.setUserFullName(_jsonObject.getString("fullname"));

			if (_jsonObject.has("firstname"))
				friendsRequest.setUserFirstName(_jsonObject.getString("firstname"));

			if (_jsonObject.has("lastname"))
				friendsRequest.setUserLastName(_jsonObject.getString("lastname"));

			if (_jsonObject.has("usertag"))
				friendsRequest.setUserTag(_jsonObject.getString("usertag"));

			if (_jsonObject.has("profilepicture"))
				friendsRequest.setUserProfilePicture(_jsonObject.getString("profilepicture"));
		} catch (Exception e) {
			friendsRequest = null;
			e.printStackTrace();
		}

		return friendsRequest;

	}

	/**
	 * Parse lounge message object
	 *
	 * @param _jsonObject
	 * @return the message, or null on a parse error
	 */
	public static Discussion parseLoungeMessage(JSONObject _jsonObject) {
		// Any exception returns null. The admin flag can be set twice: first from top-level
		// "isUserAdmin", then from "owner.isAdmin", which wins when both are present.
		Discussion discussion;
		try {
			discussion = new Discussion();
			if (_jsonObject.has("id"))
				discussion.setMessageId(_jsonObject.getString("id"));

			if (_jsonObject.has("content"))
				discussion.setContent(_jsonObject.getString("content"));

			if (_jsonObject.has("created"))
				discussion.setCreated(_jsonObject.getString("created"));

			// Only the ints 1 and 0 are mapped. Other ints or other types leave the admin flag as
			// it was.
			if (_jsonObject.has("isUserAdmin")) {
				Object objAdmin = _jsonObject.get("isUserAdmin");
				if (objAdmin instanceof Integer) {
					int admin = _jsonObject.getInt("isUserAdmin");
					if (admin == 1) {
						discussion.setUserAdmin(true);
					} else if (admin == 0) {
						discussion.setUserAdmin(false);
					}
				} else if (objAdmin instanceof Boolean) {
					discussion.setUserAdmin(_jsonObject.getBoolean("isUserAdmin"));
				}

			}

			if (_jsonObject.has("owner")) {
				JSONObject userJsonObject = _jsonObject.getJSONObject("owner");

				for (int j = 0; j < userJsonObject.length(); j++) {
					if (userJsonObject.has("id"))
						discussion.setOwnerId(userJsonObject.getString("id"));

					if (userJsonObject.has("isAdmin")) {
						Object objAdmin = userJsonObject.get("isAdmin");
						if (objAdmin instanceof Integer) {
							int admin = userJsonObject.getInt("isAdmin");
							if (admin == 1) {
								discussion.setUserAdmin(true);
							} else if (admin == 0) {
								discussion.setUserAdmin(false);
							}
						} else if (objAdmin instanceof Boolean) {
							discussion.setUserAdmin(userJsonObject.getBoolean("isAdmin"));
						}
					}

					if (userJsonObject.has("fullname"))
						discussion.setOwnerFullName(userJsonObject.getString("fullname"));

					if (userJsonObject.has("profilepicture"))
						discussion.setOwnerProfilePicture(userJsonObject.getString("profilepicture"));

					if (userJsonObject.has("usertag"))
						discussion.setOwnerUserTag(userJsonObject.getString("usertag"));
				}

			}
		} catch (Exception e) {
			discussion = null;
			e.printStackTrace();
		}

		return discussion;
	}

	/**
	 * Caches a reference data response. Each top-level value is written to a common JSON file
	 * named after its key. The "default" list under "tree" is also stored as "new_tree", and three
	 * named categories are scanned for the ids of searchable nodes, which go into preferences. A
	 * JSONException ends the work and is logged, so files already written stay in place.
	 */
	public static void parserAndSaveObservation(String _strResponseData, Context _context) {

		try {
			JSONObject jsonObject = new JSONObject(_strResponseData);
			String key;
			Object valueObj;
			// names() returns null for an empty object, so an empty response makes this loop throw
			// a NullPointerException, which the JSONException catch below does not cover.
			for (int i = 0; i < jsonObject.names().length(); i++) {
				key = jsonObject.names().getString(i);
				valueObj = jsonObject.get(key);
				Utils.writeCommonJsonfile(_context, key, valueObj.toString());
				// The cast assumes "tree" holds an object. Any other JSON type raises
				// ClassCastException, which the JSONException catch below does not cover.
				if (key.equals("tree")) {
					JSONObject treesObj = (JSONObject) valueObj;
					if (treesObj.has("default")) {
						JSONArray jsonArray = treesObj.getJSONArray("default");
						Utils.writeCommonJsonfile(_context, "new_tree", jsonArray.toString());
						if (jsonArray != null && jsonArray.length() > 0) {
							JSONObject tempObj;
							String name;
							int nCount = 0;
							for (int index = 0; index < jsonArray.length(); index++) {
								tempObj = jsonArray.getJSONObject(index);
								// getString throws when a category lacks "name". That stops the
								// loop and skips every later top-level key, since the outer catch
								// ends the method.
								name = tempObj.getString("name");
								// Names are matched ignoring case. Only this category also has its
								// whole object cached, as "tree_" followed by its name.
								if (name.equalsIgnoreCase("Animaux")) {
									Utils.writeCommonJsonfile(_context, "tree_" + name, tempObj.toString());
									// collect the ids of the nodes having a "search" field
									try {
										// The org.json text is re-read with Jackson because
										// findParents returns every node, at any depth, that holds
										// a "search" field. Those parent nodes are the searchable
										// entries whose ids are collected.
										JsonNode rootNode = new ObjectMapper().readTree(tempObj.toString());
										Collection<JsonNode> parentNodes = rootNode.findParents("search");
										Iterator<JsonNode> iterator = parentNodes.iterator();
										JsonNode jsonNode;
										String idAnimals = "";
										while (iterator.hasNext()) {
											jsonNode = iterator.next();
											// path("id").asInt() yields 0 when a node has no
											// numeric "id", so such nodes add a 0. Example:
											// parents with ids 12 and 40 give "12,40".
											int fieldValue = jsonNode.path("id").asInt();
											if (TextUtils.isEmpty(idAnimals)) {
												idAnimals = "" + fieldValue;
											} else {
												idAnimals += ("," + fieldValue);
											}
										}
										// Saved even when empty, so a category with no searchable
										// nodes replaces an older list with "".
										PreferenceUtils.saveString("animaux_ids", idAnimals, _context);
									} catch (Exception e) {
										e.printStackTrace();
									}
									nCount++;
								} else if (name.equalsIgnoreCase("Equipements/Aménagements")) {

									try {
										JsonNode rootNode = new ObjectMapper().readTree(tempObj.toString());
										Collection<JsonNode> parentNodes = rootNode.findParents("search");
										Iterator<JsonNode> iterator = parentNodes.iterator();
										JsonNode jsonNode;
										String idEquipments = "";
										while (iterator.hasNext()) {
											jsonNode = iterator.next();
											int fieldValue = jsonNode.path("id").asInt();
											if (TextUtils.isEmpty(idEquipments)) {
												idEquipments = "" + fieldValue;
											} else {
												idEquipments += ("," + fieldValue);
											}
										}
										PreferenceUtils.saveString("equipment_ids", idEquipments, _context);
									} catch (Exception e) {
										e.printStackTrace();
									}

									nCount++;
								} else if (name.equalsIgnoreCase("HABITATS")) {

									try {
										JsonNode rootNode = new ObjectMapper().readTree(tempObj.toString());
										Collection<JsonNode> parentNodes = rootNode.findParents("search");
										Iterator<JsonNode> iterator = parentNodes.iterator();
										JsonNode jsonNode;
										String idHabitats = "";
										while (iterator.hasNext()) {
											jsonNode = iterator.next();
											int fieldValue = jsonNode.path("id").asInt();
											if (TextUtils.isEmpty(idHabitats)) {
												idHabitats = "" + fieldValue;
											} else {
												idHabitats += ("," + fieldValue);
											}
										}
										PreferenceUtils.saveString("habitats_ids", idHabitats, _context);
									} catch (Exception e) {
										e.printStackTrace();
									}
									nCount++;
								}
								// The count rises once per matched category, so the scan stops
								// after all three are found. If one is missing, the whole array is
								// scanned.
								if (nCount == 3)
									break;
							}// for loop
						}// not null

					}
				}

			}

		} catch (JSONException e) {
			Logger.e("DataParseUtils.parserAndSaveObservation", "", e);
		}
	}

	/**
	 * Recursively reads an observation tree from a JSON array string. A JSONException stops the
	 * walk and returns the nodes parsed so far, so a bad node truncates the list instead of
	 * failing it.
	 */
	public static ArrayList<Observation> getAllObservation(String _strResponse) {
		ArrayList<Observation> list = new ArrayList<Observation>();

		try {
			JSONArray jsonArray = new JSONArray(_strResponse);

			JSONObject jsonObject;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
				Observation obs = new Observation();
				if (jsonObject.has("id"))
					obs.id = jsonObject.getInt("id");

				if (jsonObject.has("name"))
					obs.name = jsonObject.getString("name");

				if (jsonObject.has("photo"))
					obs.iconPath = jsonObject.getString("photo");

				if (jsonObject.has("search"))
					obs.search = jsonObject.getInt("search");

				if (jsonObject.has("children")) {
					Object objChild = jsonObject.get("children");
					if (objChild instanceof JSONArray) {
						// Children are re-serialised and parsed by the same method, so nesting
						// depth is limited only by the stack. A non-array value gives an empty
						// list, and a missing key leaves childs at its default.
						obs.childs = getAllObservation(objChild.toString());
					} else
						obs.childs = new ArrayList<Observation>();
				}
				if (jsonObject.has("card")) {
					JSONObject jsonTempObj = jsonObject.getJSONObject("card");
					if (jsonTempObj.has("id")) {
						obs.cardId = jsonTempObj.getInt("id");
					}
				}
				if (jsonObject.has("everybody")) {
					// Only an int 1 counts as true, and getInt throws on a non-numeric value,
					// ending the whole list.
					obs.everybody = jsonObject.getInt("everybody") == 1;
				}
				if (jsonObject.has("groups") && jsonObject.get("groups") instanceof JSONArray) {
					JSONArray jsonGroupArray = jsonObject.getJSONArray("groups");
					ArrayList<Group> groups = new ArrayList<Group>();
					JSONObject tempObj;
					for (int j = 0; j < jsonGroupArray.length(); j++) {
						tempObj = jsonGroupArray.getJSONObject(j);
						Group group = new Group();
						if (tempObj.has("id"))
							group.id = tempObj.getInt("id");
						if (tempObj.has("text"))
							group.text = tempObj.getString("text");

						groups.add(group);
					}
					obs.listGroups = groups;
				}

				// Every element is added, even with none of the known keys, so positions match the
				// input array until an error stops the loop.
				list.add(obs);

			}

		} catch (JSONException e) {
			Logger.e("DataParseUtils.getAllObservation", "", e);

		}

		return list;

	}

	/**
	 * Parses a single node object and also reads "receivers". It returns null when the text is not
	 * a JSON object, and a partly filled node when a later read fails.
	 */
	public static Observation getAllObservationNew(String _strResponse) {
		Observation obsNew = null;

		try {
			JSONObject jsonObject = new JSONObject(_strResponse);
			obsNew = new Observation();
			if (jsonObject.has("id"))
				obsNew.id = jsonObject.getInt("id");

			if (jsonObject.has("name"))
				obsNew.name = jsonObject.getString("name");

			if (jsonObject.has("photo"))
				obsNew.iconPath = jsonObject.getString("photo");

			if (jsonObject.has("search"))
				obsNew.search = jsonObject.getInt("search");

			if (jsonObject.has("card")) {
				JSONObject jsonTempObj = jsonObject.getJSONObject("card");
				if (jsonTempObj.has("id")) {
					obsNew.cardId = jsonTempObj.getInt("id");
				}
			}

			// Children are read only while cardId is still -1. A node whose "card" block set an id
			// keeps no children.
			if (jsonObject.has("children") && obsNew.cardId == -1) {
				Object objChild = jsonObject.get("children");
				if (objChild instanceof JSONArray) {
					obsNew.childs = getAllObservation(objChild.toString());
				} else
					obsNew.childs = new ArrayList<Observation>();
			}

			if (jsonObject.has("groups") && jsonObject.get("groups") instanceof JSONArray) {
				JSONArray jsonGroupArray = jsonObject.getJSONArray("groups");
				ArrayList<Group> groups = new ArrayList<Group>();
				JSONObject tempObj;
				for (int j = 0; j < jsonGroupArray.length(); j++) {
					tempObj = jsonGroupArray.getJSONObject(j);
					Group group = new Group();
					if (tempObj.has("id"))
						group.id = tempObj.getInt("id");
					if (tempObj.has("text"))
						group.text = tempObj.getString("text");

					groups.add(group);
				}
				obsNew.listGroups = groups;
			}

			// The receivers list is replaced only when the value is an array. Entries without "id"
			// or "name" are still added with default fields.
			if (jsonObject.has("receivers") && jsonObject.get("receivers") instanceof JSONArray) {
				JSONArray jsonGroupArray = jsonObject.getJSONArray("receivers");
				ArrayList<Receiver> receivers = new ArrayList<Receiver>();

				for (int j = 0; j < jsonGroupArray.length(); j++) {
					JSONObject tempObj = jsonGroupArray.getJSONObject(j);
					Receiver receive = new Receiver();
					if (tempObj.has("id"))
						receive.id = tempObj.getInt("id");
					if (tempObj.has("name"))
						receive.name = tempObj.getString("name");

					receivers.add(receive);
				}
				obsNew.listReceiver = receivers;
			}

		} catch (JSONException e) {
			// The log tag names getAllObservation, so log lines from both methods share one tag.
			Logger.e("DataParseUtils.getAllObservation", "", e);
		}

		return obsNew;

	}

	/**
	 * Parses a JSON array of cards, each with labels and, per label, a list of choices. Each
	 * choice must have "id" and "name": a missing one throws and ends the parse, returning only
	 * the cards already complete.
	 */
	public static ArrayList<ObservationCard> getCardData(String _strResponse) {
		ArrayList<ObservationCard> list = new ArrayList<ObservationCard>();

		try {
			JSONArray jsonArray = new JSONArray(_strResponse);
			JSONObject jsonObject;
			for (int i = 0; i < jsonArray.length(); i++) {
				ObservationCard card = new ObservationCard();
				jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject.has("id"))
					card.id = jsonObject.getInt("id");

				if (jsonObject.has("name"))
					card.name = jsonObject.getString("name");

				if (jsonObject.has("labels")) {
					JSONArray jsonChildArray = jsonObject.getJSONArray("labels");
					ArrayList<ObservationCardDetail> subList = new ArrayList<ObservationCardDetail>();
					JSONObject labelObj;

					for (int j = 0; j < jsonChildArray.length(); j++) {
						ObservationCardDetail subCard = new ObservationCardDetail();
						labelObj = jsonChildArray.getJSONObject(j);
						if (labelObj.has("id"))
							subCard.id = labelObj.getInt("id");
						if (labelObj.has("type"))
							subCard.type = labelObj.getInt("type");

						if (labelObj.has("required"))
							subCard.required = labelObj.getInt("required");

						if (labelObj.has("name"))
							subCard.name = labelObj.getString("name");
						if (labelObj.has("contents")) {
							JSONArray jsonArrayContent = labelObj.getJSONArray("contents");
							int count = jsonArrayContent.length();
							JSONObject contentJsonObj;
							CardContent cardContent;
							ArrayList<CardContent> contents = new ArrayList<CardContent>();
							for (int k = 0; k < count; k++) {
								contentJsonObj = jsonArrayContent.getJSONObject(k);
								cardContent = new CardContent();
								// Unlike the label fields above, these reads have no has() guard,
								// so a choice without "id" or "name" aborts the remaining cards.
								cardContent.id = contentJsonObj.getInt("id");
								cardContent.name = contentJsonObj.getString("name");
								contents.add(cardContent);
							}
							subCard.contents = contents;
						}
						subList.add(subCard);

					}
					card.labels = subList;
				}

				list.add(card);
			}

		} catch (JSONException e) {
			Logger.e("DataParseUtils.getCardData", "", e);

		}

		return list;

	}

	/**
	 * Same parsing rules as getCardData, including the unguarded choice fields. Only the log tag
	 * differs, so a change to one usually belongs in both.
	 */
	public static ArrayList<ObservationCard> getSpecificCardData(String _strResponse) {

		ArrayList<ObservationCard> list = new ArrayList<ObservationCard>();

		try {
			JSONArray jsonArray = new JSONArray(_strResponse);
			JSONObject jsonObject;
			for (int i = 0; i < jsonArray.length(); i++) {
				ObservationCard card = new ObservationCard();
				jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject.has("id"))
					card.id = jsonObject.getInt("id");

				if (jsonObject.has("name"))
					card.name = jsonObject.getString("name");

				if (jsonObject.has("labels")) {
					JSONArray jsonChildArray = jsonObject.getJSONArray("labels");
					ArrayList<ObservationCardDetail> subList = new ArrayList<ObservationCardDetail>();
					JSONObject labelObj;

					for (int j = 0; j < jsonChildArray.length(); j++) {
						ObservationCardDetail subCard = new ObservationCardDetail();
						labelObj = jsonChildArray.getJSONObject(j);
						if (labelObj.has("id"))
							subCard.id = labelObj.getInt("id");
						if (labelObj.has("type"))
							subCard.type = labelObj.getInt("type");

						if (labelObj.has("required"))
							subCard.required = labelObj.getInt("required");

						if (labelObj.has("name"))
							subCard.name = labelObj.getString("name");
						if (labelObj.has("contents")) {
							JSONArray jsonArrayContent = labelObj.getJSONArray("contents");
							int count = jsonArrayContent.length();
							JSONObject contentJsonObj;
							CardContent cardContent;
							ArrayList<CardContent> contents = new ArrayList<CardContent>();
							for (int k = 0; k < count; k++) {
								contentJsonObj = jsonArrayContent.getJSONObject(k);
								cardContent = new CardContent();
								cardContent.id = contentJsonObj.getInt("id");
								cardContent.name = contentJsonObj.getString("name");
								contents.add(cardContent);
							}
							subCard.contents = contents;
						}
						subList.add(subCard);

					}
					card.labels = subList;
				}

				list.add(card);
			}

		} catch (JSONException e) {
			Logger.e("DataParseUtils.getSpecificCardData", "", e);

		}

		return list;

	}

	public static ArrayList<Observation> getObservationFromSearch(String _strResponse) {
		ArrayList<Observation> list = new ArrayList<Observation>();

		try {
			JSONObject jsonObject = new JSONObject(_strResponse);
			if (jsonObject.has("animals")) {
				JSONArray jsonArray = jsonObject.getJSONArray("animals");
				JSONObject tempObj;
				for (int i = 0; i < jsonArray.length(); i++) {
					tempObj = jsonArray.getJSONObject(i);
					Observation obs = new Observation();
					// Search results store the server id in animalId, not id, so
					// getObservationJson can send them as "animal".
					if (tempObj.has("id"))
						obs.animalId = tempObj.getInt("id");
					if (tempObj.has("name"))
						obs.name = tempObj.getString("name");
					if (tempObj.has("photo"))
						obs.iconPath = tempObj.getString("photo");

					list.add(obs);

				}
			}

		} catch (JSONException e) {
			Logger.e("DataParseUtils.getObservationFromSearch", "", e);

		}

		return list;

	}

	/**
	 * Builds the request body {"observation": {...}}: attachments from the card's filled-in
	 * labels, plus the category id, the specific flag, an optional animal and optional receivers.
	 * _currentObs must not be null, since its id is read unconditionally. A JSONException is
	 * logged and whatever was built is still returned.
	 */
	public static String getObservationJson(ArrayList<ObservationCardDetail> _listCardObs, Observation _currentObs, int _nSpecific, boolean _withReceivers) {
		JSONObject mainObj = new JSONObject();
		JSONObject dataObj = new JSONObject();
		JSONArray attachments = new JSONArray(); /*
												 * Observation attachments: the labels and their values
												 * as a JsonArray of JsonObject
												 */
		try {
			// A null card list is allowed and sends an empty "attachments" array.
			if (_listCardObs != null) {
				for (ObservationCardDetail cardDetail : _listCardObs) {
					JSONObject jsonObj = new JSONObject();
					// Attachments are keyed by the label's numeric id. getAttachmentsForFavorite
					// keys them by the label's name instead.
					jsonObj.put("label", cardDetail.id);
					switch (cardDetail.type) {
					case 10:
						// Only positive values are sent as numbers. Zero or a negative int becomes
						// "", so 0 cannot be sent as a real value.
						if (cardDetail.valueInt > 0)
							jsonObj.put("value", (cardDetail.valueInt));
						else
							jsonObj.put("value", "");
						attachments.put(jsonObj);
						break;
					case 11:
						// A positive double is sent as its String.valueOf text, for example 2.5 as
						// "2.5". Zero and negatives become "".
						if (cardDetail.valueReal > 0)
							jsonObj.put("value", String.valueOf(cardDetail.valueReal));
						else
							jsonObj.put("value", "");
						attachments.put(jsonObj);
						break;
					case 12:
						jsonObj.put("value", cardDetail.valueText); /* Same value as the text type */
						attachments.put(jsonObj);
						break;
					case 31:
					case 32:
					case 40:
						/* one attachment per selected content */
						if (!TextUtils.isEmpty(cardDetail.valueText)) {
							// valueText holds chosen names joined by ";". Each name is mapped to a
							// choice id and sent as its own attachment. Example: "A;B" with
							// choices A=5 and B=9 gives two entries, values 5 and 9. Matching is
							// exact and case-sensitive, so "A; B" would look for " B" and drop it.
							String[] seperatedValue = cardDetail.valueText.split(";");
							for (int index = 0; index < seperatedValue.length; index++) {
								for (CardContent content : cardDetail.contents) {
									if (content.name.equals(seperatedValue[index])) {
										JSONObject jsonObjMulti = new JSONObject();
										jsonObjMulti.put("label", cardDetail.id);
										jsonObjMulti.put("value", content.id);
										attachments.put(jsonObjMulti);
									}
								}
							}
						} else {
							// With nothing selected, one attachment with an empty value is still
							// sent for this label.
							jsonObj.put("value", "");
							attachments.put(jsonObj);
						}
						break;
					/* Date */
					case 20:
						// valueLong must be a positive epoch millisecond value. Zero or negative
						// means no value and is sent as "".
						if (cardDetail.valueLong > 0)
							jsonObj.put("value", DateUtils.longToStringDateTime("dd/MM/yyyy", cardDetail.valueLong));
						else
							jsonObj.put("value", "");
						attachments.put(jsonObj);
						break;
					/* Time */
					case 21:
						if (cardDetail.valueLong > 0)
							jsonObj.put("value", DateUtils.getHour(cardDetail.valueLong));
						else
							jsonObj.put("value", "");
						attachments.put(jsonObj);
						break;
					/* Date & Time */
					case 22:
						if (cardDetail.valueLong > 0)
							jsonObj.put("value", DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", cardDetail.valueLong));
						else
							jsonObj.put("value", "");
						attachments.put(jsonObj);
						break;

					default: // text value
						jsonObj.put("value", cardDetail.valueText);
						attachments.put(jsonObj);
						break;
					}
				}

			}
			// category and specific are always written, while animal appears only when a positive
			// animal id is set.
			dataObj.put("attachments", attachments);
			dataObj.put("category", _currentObs.id);
			dataObj.put("specific", _nSpecific);
			if (_currentObs.animalId > 0)
				dataObj.put("animal", _currentObs.animalId);

			// Receivers are written only when the caller asks for them and the list is non-empty,
			// so an empty list never sends a "receivers" key.
			if (_withReceivers) {
				if (_currentObs.listReceiver != null && _currentObs.listReceiver.size() > 0) {
					JSONArray receiveArray = new JSONArray();
					for (int hi = 0; hi < _currentObs.listReceiver.size(); hi++) {
						JSONObject objReceiver = new JSONObject();
						Receiver currentReceive = _currentObs.listReceiver.get(hi);
						objReceiver.put("id", currentReceive.id);
						objReceiver.put("name", currentReceive.name);
						receiveArray.put(objReceiver);
					}

					dataObj.put("receivers", receiveArray);

				}
			}

			mainObj.put("observation", dataObj);
		} catch (JSONException e) {
			Logger.e("DataParseUtils.getSpecificCardData", "", e);

		}

		// Always returns a string. After a JSONException it is whatever JSON was built before the
		// failure.
		return mainObj.toString();
	}

	/**
	 * Serialises filled-in labels for a saved favourite, keyed by label name and keeping
	 * selections as raw names rather than choice ids. Any exception, including a
	 * NullPointerException for a null list, is swallowed. The array built so far is returned, so a
	 * null list gives "[]".
	 */
	public static String getAttachmentsForFavorite(ArrayList<ObservationCardDetail> _listCardObs) {
		JSONArray attachments = new JSONArray();
		try {
			JSONObject jsonObj;
			for (ObservationCardDetail cardDetail : _listCardObs) {
				jsonObj = new JSONObject();
				// Names are used as keys, so two labels with the same name give two entries that
				// parserObservation later merges.
				jsonObj.put("label", cardDetail.name);
				switch (cardDetail.type) {
				case 10:
					if (cardDetail.valueInt > 0)
						jsonObj.put("value", (cardDetail.valueInt));
					else
						jsonObj.put("value", "");
					break;
				case 11:
					if (cardDetail.valueReal > 0) {
						String value = String.valueOf(cardDetail.valueReal);
						if (!TextUtils.isEmpty(value)) {
							// Keeps one digit after the decimal point. Example: 12.345 gives
							// "12.345", indexOf(".") is 2, and substring(0, 4) is "12.3". 7.0
							// stays "7.0".
							value = value.substring(0, value.indexOf(".") + 2);
							jsonObj.put("value", value);
						} else {
							jsonObj.put("value", "");
						}
					} else
						jsonObj.put("value", "");
					break;
				case 12:
					jsonObj.put("value", cardDetail.valueText); /* Same value as the text type */
					break;
				case 30:
				case 31:
				case 32:
					// Multi-value types store their names under "values" as an array. Example:
					// "Red;Blue" gives ["Red","Blue"]. With nothing selected, a single "value" of
					// "" is written instead.
					if (!TextUtils.isEmpty(cardDetail.valueText)) {
						String[] seperatedValue = cardDetail.valueText.split(";");

						JSONArray valueArray = new JSONArray();
						for (int index = 0; index < seperatedValue.length; index++) {
							valueArray.put(seperatedValue[index]);
						}
						jsonObj.put("values", valueArray);
					} else {
						jsonObj.put("value", "");
					}
					break;
				case 40:
				case 50:
					if (!TextUtils.isEmpty(cardDetail.valueText)) {
						String[] seperatedValue = cardDetail.valueText.split(";");

						JSONArray valueArray = new JSONArray();
						for (int index = 0; index < seperatedValue.length; index++) {
							valueArray.put(seperatedValue[index]);
						}
						jsonObj.put("values", valueArray);
					} else {
						jsonObj.put("value", "");
					}
					break;
				/* Date */
				case 20:
					if (cardDetail.valueLong > 0)
						jsonObj.put("value", DateUtils.longToStringDateTime("dd/MM/yyyy", cardDetail.valueLong));
					else
						jsonObj.put("value", "");
					break;
				/* Time */
				case 21:
					if (cardDetail.valueLong > 0)
						jsonObj.put("value", DateUtils.getHour(cardDetail.valueLong));
					else
						jsonObj.put("value", "");
					break;
				/* Date & Time */
				case 22:
					if (cardDetail.valueLong > 0)
						jsonObj.put("value", DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", cardDetail.valueLong));
					else
						jsonObj.put("value", "");
					break;

				default:
					jsonObj.put("value", cardDetail.valueText);
					break;
				}
				// Each label is appended once, after its switch, so every label yields exactly one
				// entry.
				attachments.put(jsonObj);

			}
		} catch (Exception e) {
		}
		return attachments.toString();
	}

	/**
	 * Parse address favorite
	 *
	 * @param mainObj
	 * @param context
	 * @return the favorite address, or null on a parse error
	 */
	public static AddressFavorite parseJsonAddressFavorite(JSONObject mainObj, Context context) {
		// Any exception discards the favourite and returns null.
		AddressFavorite favoriteAddress = new AddressFavorite();
		try {
			if (mainObj.has("id"))
				favoriteAddress.id = mainObj.getInt("id");

			// The user id comes from the stored preference for the current user, not from the
			// JSON, so the favourite is attributed to whoever is logged in.
			favoriteAddress.userId = PreferenceManager.getIntegerUserId(context);

			if (mainObj.has("address"))
				favoriteAddress.address = mainObj.getString("address");

			if (mainObj.has("latitude"))
				favoriteAddress.latitude = mainObj.getString("latitude");

			if (mainObj.has("longitude"))
				favoriteAddress.longitude = mainObj.getString("longitude");

			// The favourite flag may be a boolean or an int, and only 1 is true for ints. Other
			// types leave it unset.
			if (mainObj.has("favorite")) {
				Object objFav = mainObj.get("favorite");
				if (objFav instanceof Boolean)
					favoriteAddress.favorite = mainObj.getBoolean("favorite");
				else if (objFav instanceof Integer)
					favoriteAddress.favorite = mainObj.getInt("favorite") == 1;

			}
			if (mainObj.has("title"))
				favoriteAddress.title = mainObj.getString("title");

		} catch (Exception ex) {
			favoriteAddress = null;
		}

		return favoriteAddress;
	}

	/**
	 * Builds a conversation summary from the last message, its owner, an optional group or hunt,
	 * and the participants. Any exception is only logged, so this never returns null. The result
	 * may be partly filled.
	 */
	public static Conversation parserDiscussion(JSONObject mainObj) {
		Conversation conversation = new Conversation();
		try {
			if (mainObj.has("messageId"))
				conversation.lastMessageId = mainObj.getInt("messageId");

			if (mainObj.has("content"))
				conversation.lastMessage = mainObj.getString("content");

			if (mainObj.has("created"))
				conversation.createdTime = mainObj.getString("created");

			// The unread count is read as a string, and only exactly "0" means read. Example: "3"
			// gives unread. A missing count counts as read.
			if (mainObj.has("unreadCount"))
				conversation.isRead = mainObj.getString("unreadCount").equals("0");
			else
				conversation.isRead = true;

			if (mainObj.has("owner")) {
				JSONObject ownerObj = mainObj.getJSONObject("owner");

				if (ownerObj.has("profilepicture"))
					conversation.lastUserImage = ownerObj.getString("profilepicture");
				else if (ownerObj.has("photo")) {
					conversation.lastUserImage = ownerObj.getString("photo");
				}

				// "ownerId" wins over "id". buildConversionJson writes "ownerId", so its output
				// reads back the same way.
				if (ownerObj.has("ownerId")) {
					conversation.lastOwnerId = ownerObj.getInt("ownerId");
				} else if (ownerObj.has("id")) {
					conversation.lastOwnerId = ownerObj.getInt("id");
				}

				if (ownerObj.has("fullname")) {
					conversation.lastOwnerFullName = ownerObj.getString("fullname");
				}

				if (ownerObj.has("firstname")) {
					conversation.lastOwnerFirstName = ownerObj.getString("firstname");
				}

				if (ownerObj.has("lastname")) {
					conversation.lastOwnerLastName = ownerObj.getString("lastname");
				}

				if (ownerObj.has("usertag")) {
					conversation.lastOwnerUserTag = ownerObj.getString("usertag");
				}

			}

			// The conversation title comes from the group name, or from the hunt name when there
			// is no group. With neither key, name keeps its default.
			if (mainObj.has("group")) {
				conversation.groupItem = DataParseUtils.parseGroupItem(mainObj.getJSONObject("group"));
				conversation.name = conversation.groupItem.getGroupName();
			} else if (mainObj.has("hunt")) {
				conversation.mesLounges = DataParseUtils.parseLounges(mainObj.getJSONObject("hunt"));
				conversation.name = conversation.mesLounges.getLoungeName();
			}

			// Participants come from "conversation.participants". Only when there is no
			// "conversation" key is the top-level "pendingParticipants" array read. They are
			// appended with addAll, so participants must already be a list.
			if (mainObj.has("conversation")) {
				JSONObject conObbj = mainObj.getJSONObject("conversation");

				if (conObbj.has("id"))
					conversation.id = conObbj.getInt("id");

				if (conObbj.has("updated"))
					conversation.updatedTime = conObbj.getString("updated");

				if (conObbj.has("participants") && conObbj.get("participants") instanceof JSONArray) {
					JSONArray array = conObbj.getJSONArray("participants");
					FriendsList user;
					ArrayList<FriendsList> listUsers = new ArrayList<FriendsList>();
					JSONObject userObj;
					for (int nI = 0; nI < array.length(); nI++) {
						user = new FriendsList();
						userObj = array.getJSONObject(nI);
						if (userObj.has("id"))
							user.setId(String.valueOf(userObj.getInt("id")));
						if (userObj.has("fullname"))
							user.setFullname(userObj.getString("fullname"));
						if (userObj.has("firstname"))
							user.setFirstName(userObj.getString("firstname"));
						if (userObj.has("lastname"))
							user.setLastName(userObj.getString("lastname"));
						if (userObj.has("usertag")) {
							user.setUserTag(userObj.getString("usertag"));
						}
						if (userObj.has("usertag")) {
							user.setUserTag(userObj.getString("usertag"));
						}
						if (userObj.has("profilepicture")) {
							user.setProfilepicture(userObj.getString("profilepicture"));
						} else if (userObj.has("photo")) {
							user.setProfilepicture(userObj.getString("photo"));
						}

						listUsers.add(user);
					}
					conversation.participants.addAll(listUsers);
				}
			} else if (mainObj.has("pendingParticipants") && mainObj.get("pendingParticipants") instanceof JSONArray) {
				JSONArray array = mainObj.getJSONArray("pendingParticipants");
				FriendsList user;
				ArrayList<FriendsList> listUsers = new ArrayList<FriendsList>();
				JSONObject userObj;
				for (int nI = 0; nI < array.length(); nI++) {
					user = new FriendsList();
					userObj = array.getJSONObject(nI);
					if (userObj.has("id"))
						user.setId(String.valueOf(userObj.getInt("id")));
					if (userObj.has("fullname"))
						user.setFullname(userObj.getString("fullname"));
					if (userObj.has("firstname"))
						user.setFirstName(userObj.getString("firstname"));
					if (userObj.has("lastname"))
						user.setLastName(userObj.getString("lastname"));
					if (userObj.has("usertag")) {
						user.setUserTag(userObj.getString("usertag"));
					}
					if (userObj.has("usertag")) {
						user.setUserTag(userObj.getString("usertag"));
					}
					if (userObj.has("profilepicture")) {
						user.setProfilepicture(userObj.getString("profilepicture"));
					} else if (userObj.has("photo")) {
						user.setProfilepicture(userObj.getString("photo"));
					}

					listUsers.add(user);
				}
				conversation.participants.addAll(listUsers);
			}

			// When the JSON has no update time, the creation time stands in, so both fields end up
			// equal.
			if (TextUtils.isEmpty(conversation.updatedTime))
				conversation.updatedTime = conversation.createdTime;
		} catch (Exception ex) {
			// An exception is only logged, so the fields parsed before it are kept.
			Logger.d("parserDiscussion", "", ex);
		}

		return conversation;

	}

	/**
	 * Writes a conversation back into the JSON layout that parserDiscussion reads, with the last
	 * owner under "owner" and participants under "conversation". It returns null on JSONException.
	 */
	public static String buildConversionJson(Conversation conversation) {
		try {
			JSONObject mainObj = new JSONObject();

			JSONArray array = new JSONArray();
			for (FriendsList user : conversation.participants) {
				JSONObject userObj = new JSONObject();
				userObj.put("id", user.getId());
				userObj.put("firstname", user.getFirstName());
				userObj.put("lastname", user.getLastName());
				userObj.put("fullname", user.getFullname());
				userObj.put("usertag", user.getUserTag());
				userObj.put("profilepicture", user.getProfilepicture());
				array.put(userObj);
			}

			JSONObject conObj = new JSONObject();

			conObj.put("id", conversation.id);
			// Both "updated" fields and "created" are written from createdTime.
			conObj.put("updated", conversation.createdTime);
			conObj.put("participants", array);

			JSONObject userObj = new JSONObject();
			// The owner id is written as "ownerId", which parserDiscussion prefers over "id" when
			// reading it back.
			userObj.put("ownerId", conversation.lastOwnerId);
			userObj.put("firstname", conversation.lastOwnerFirstName);
			userObj.put("lastname", conversation.lastOwnerLastName);
			userObj.put("fullname", conversation.lastOwnerFullName);
			userObj.put("usertag", conversation.lastOwnerUserTag);
			userObj.put("profilepicture", conversation.lastUserImage);

			mainObj.put("userId", conversation.lastOwnerId);
			mainObj.put("messageId", conversation.lastMessageId);
			mainObj.put("content", conversation.lastMessage);
			mainObj.put("updated", conversation.createdTime);
			mainObj.put("created", conversation.createdTime);
			mainObj.put("owner", userObj);
			mainObj.put("conversation", conObj);

			return mainObj.toString();
		} catch (JSONException e) {
			Logger.d("buildConversionJson", "", e);
			return null;
		}
	}

	/**
	 * Any exception, including a photo object without "path", discards the item and returns null.
	 */
	public static NewsData parseNewsData(JSONObject newsObject) {
		NewsData newsData;
		try {
			newsData = new NewsData();
			if (newsObject.has("title")) {
				newsData.setTitle(newsObject.getString("title"));
			}
			if (newsObject.has("content")) {
				newsData.setContent(newsObject.getString("content"));
			}
			if (newsObject.has("date")) {
				newsData.setTime(newsObject.getString("date"));
			}

			if (newsObject.has("photo")) {
				// getJSONObject never returns null; it throws for a non-object "photo". That throw
				// reaches the catch below and drops the whole news item.
				JSONObject photoObj = newsObject.getJSONObject("photo");
				if (photoObj != null) {
					newsData.setPhoto(photoObj.getString("path"));
				}
			}

			if (newsObject.has("link")) {
				newsData.setLink(newsObject.getString("link"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			newsData = null;
		}
		return newsData;
	}

	/**
	 * Copies the logged-in user's profile fields into preferences, including the session id from
	 * "sid". Only keys present are written, so absent ones keep their stored values. Bad JSON is
	 * only logged.
	 */
	public static void saveUserProfileData(String data, Context context) {
		try {
			JSONObject jsonRootObject = new JSONObject(data);
			if (jsonRootObject.has("user")) {
				JSONObject objUser = jsonRootObject.getJSONObject("user");
				if (objUser.has("id"))
					PreferenceManager.setUserId(objUser.getString("id"), context);

				if (objUser.has("sid"))
					PreferenceManager.setSessionID(objUser.getString("sid"), context);

				if (objUser.has("usertag"))
					PreferenceManager.setUserTag(objUser.getString("usertag"), context);

				if (objUser.has("firstname"))
					PreferenceManager.setFirstName(objUser.getString("firstname"), context);

				if (objUser.has("lastname"))
					PreferenceManager.setLastName(objUser.getString("lastname"), context);

				if (objUser.has("zipcode"))
					PreferenceManager.setZipcode(objUser.getString("zipcode"), context);

				if (objUser.has("email"))
					PreferenceManager.setEmail(objUser.getString("email"), context);

				if (objUser.has("photo"))
					PreferenceManager.setProfilePhoto(objUser.getString("photo"), context);

				if (objUser.has("birthday"))
					PreferenceManager.setBirthday(objUser.getString("birthday"), context);

				if (objUser.has("courtesy"))
					PreferenceManager.setCourtesy(objUser.getString("courtesy"), context);

			}
		} catch (JSONException e) {
			Logger.d("saveUserProfileData", "", e);
		}

	}

	/**
	 * nType is passed to the AdItem constructor and marks which section the ad came from. On a
	 * JSONException the item is still returned with the fields read before the failure.
	 */
	public static AdItem parseAdItem(JSONObject mainObject, int nType) {
		AdItem item = new AdItem(nType);

		try {

			if (mainObject.has("id"))
				item.setId(mainObject.getInt("id"));

			if (mainObject.has("duration"))
				item.setDuration(mainObject.getInt("duration"));

			if (mainObject.has("url"))
				item.setUrl(mainObject.getString("url"));

			if (mainObject.has("img"))
				item.setImage(mainObject.getString("img"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;

	}

	/**
	 * Collects ads from the "accueil", "live" and "map" arrays in that order, tagged 0, 1 and 2. A
	 * JSONException stops parsing, but ads from earlier sections stay in the returned list.
	 */
	public static ArrayList<AdItem> parseAdItems(String adsString) {
		ArrayList<AdItem> listAdItem = new ArrayList<AdItem>();

		try {
			JSONObject mainObj = new JSONObject(adsString);
			if (mainObj.has("ads")) {
				JSONObject adObj = mainObj.getJSONObject("ads");
				if (adObj.has("accueil")) {
					JSONArray array = adObj.getJSONArray("accueil");
					for (int nI = 0; nI < array.length(); nI++) {
						AdItem adItem = parseAdItem(array.getJSONObject(nI), 0);
						listAdItem.add(adItem);
					}
				}

				if (adObj.has("live")) {
					JSONArray array = adObj.getJSONArray("live");
					for (int nI = 0; nI < array.length(); nI++) {
						AdItem adItem = parseAdItem(array.getJSONObject(nI), 1);
						listAdItem.add(adItem);
					}
				}

				if (adObj.has("map")) {
					JSONArray array = adObj.getJSONArray("map");
					for (int nI = 0; nI < array.length(); nI++) {
						AdItem adItem = parseAdItem(array.getJSONObject(nI), 2);
						listAdItem.add(adItem);
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return listAdItem;

	}

	/**
	 * Any exception is only printed, and the entity is returned with whatever was read.
	 */
	public static EntityGroups parserEntityGroups(JSONObject group) {
		EntityGroups groups = new EntityGroups();
		try {
			if (group.has("id"))
				groups.setId(group.getInt("id"));

			if (group.has("name"))
				groups.setName(group.getString("name"));

			if (group.has("media"))
				groups.setMedia(group.getString("media"));

			if (group.has("groups")) {
				ArrayList<MesGroupItem> groupItems = new ArrayList<MesGroupItem>();
				JSONArray groupArray = group.getJSONArray("groups");
				for (int nI = 0; nI < groupArray.length(); nI++) {
					// parseGroupItem returns null for an entry it cannot parse, and that null is
					// added to the list as it is.
					groupItems.add(parseGroupItem(groupArray.getJSONObject(nI)));
				}
				groups.setGroups(groupItems);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return groups;
	}

	/**
	 * Parses one observation attached to a publication: its tree path and a label-to-value map of
	 * its attachments. Any exception is swallowed, so this always returns a non-null, possibly
	 * partly filled observation.
	 */
	public static Observation parserObservation(JSONObject jsonObj) {
		Observation obs = new Observation();
		try {
			if (jsonObj.has("id"))
				obs.id = jsonObj.getInt("id");
			if (jsonObj.has("name"))
				obs.name = jsonObj.getString("name");
			if (jsonObj.has("category_id"))
				obs.category_id = jsonObj.getInt("category_id");
			// Each tree element is read as a string, keeping the path in server order.
			if (jsonObj.has("tree")) {
				ArrayList<String> listTrees = new ArrayList<String>();
				JSONArray trees = jsonObj.getJSONArray("tree");
				int nTreeCount = trees.length();
				for (int mI = 0; mI < nTreeCount; mI++) {
					listTrees.add(trees.getString(mI));
				}
				obs.trees = listTrees;
			}
			// A LinkedHashMap keeps labels in the order they first appear, which is the order they
			// are shown.
			if (jsonObj.has("attachments")) {
				JSONArray attacheArray = jsonObj.getJSONArray("attachments");
				int nAttacheTreeCount = attacheArray.length();
				JSONObject objAttache;
				Map<String, String> attachMap = new LinkedHashMap<String, String>();
				String strLabel;
				String value;
				for (int mI = 0; mI < nAttacheTreeCount; mI++) {
					objAttache = attacheArray.getJSONObject(mI);
					strLabel = "";
					if (objAttache.has("label")) {
						strLabel = objAttache.getString("label");
					}
					value = "";
					if (objAttache.has("value")) {
						value = objAttache.getString("value");
					}
					// Multiple values are joined with "; ". Example: values ["M","F"] give "M; F".
					// If a "value" was also present, the list is appended to it directly.
					if (objAttache.has("values")) {
						JSONArray valueArray = objAttache.getJSONArray("values");
						int multiCount = valueArray.length();
						for (int vI = 0; vI < multiCount; vI++) {
							value += valueArray.getString(vI);
							if (vI < (multiCount - 1)) {
								value += "; ";
							}
						}
					}
					// Repeated labels are merged rather than overwritten. Example: two attachments
					// labelled L with values 5 and 9 give L = "5; 9".
					if (attachMap.containsKey(strLabel)) {
						attachMap.put(strLabel, attachMap.get(strLabel) + "; " + value);
					} else {
						attachMap.put(strLabel, value);
					}
				}
				obs.attachments = attachMap;
			}
		} catch (Exception e) {
		}
		return obs;
	}

	/**
	 * Returns all my group IDs
	 *
	 * @return the ids of the groups stored locally
	 */
	public static ArrayList<Integer> getIdofMyGroup() {
		// Reads every group from the local table and returns only their ids, in table order. No
		// stored groups gives an empty list.
		ArrayList<Integer> listIds = new ArrayList<Integer>();
		GroupDB groupDB = GroupDB.getInstance();
		ArrayList<MesGroupItem> listItems = groupDB.get();
		if (listItems != null && listItems.size() > 0) {
			for (MesGroupItem item : listItems) {
				listIds.add(item.getGroupID());
			}
		}

		return listIds;
	}

	/**
	 * Parses the "notifications" array. A missing array or any exception ends parsing and returns
	 * the notifications collected so far.
	 */
	public static ArrayList<Notifications> parserNotification(JSONObject mainObj) {
		ArrayList<Notifications> listNotifications = new ArrayList<Notifications>();
		try {
			JSONObject sender;
			JSONArray notiArray = mainObj.getJSONArray("notifications");
			for (int i = 0; i < notiArray.length(); i++) {
				JSONObject notiObj = notiArray.getJSONObject(i);
				Notifications notification = new Notifications();
				if (notiObj.has("id"))
					notification.setId(notiObj.getInt("id"));

				if (notiObj.has("read"))
					notification.setReaded(notiObj.getInt("read"));

				if (notiObj.has("content"))
					notification.setContent(notiObj.getString("content"));

				if (notiObj.has("link"))
					notification.setLink(notiObj.getString("link"));

				if (notiObj.has("updated"))
					notification.setUpdated(notiObj.getString("updated"));

				String notificationType = "";
				if (notiObj.has("type")) {
					notificationType = notiObj.getString("type");
					notification.setType(notificationType);
				}

				if (notiObj.has("object_id"))
					notification.setPostId(notiObj.getString("object_id"));

				// For new-publication notifications in a group or a lounge, "publication_id"
				// replaces the object_id set just above, so the post id points at the publication.
				if (notificationType.equalsIgnoreCase("group.publication.new") || notificationType.equalsIgnoreCase("lounge.publication.new")) {
					if (notiObj.has("publication_id"))
						notification.setPostId(notiObj.getString("publication_id"));
				}

				if (notiObj.has("sender")) {
					sender = notiObj.getJSONObject("sender");
					if (sender.has("id"))
						notification.setSenderId(sender.getString("id"));
					if (sender.has("firstname"))
						notification.setSenderFirstName(sender.getString("firstname"));
					if (sender.has("lastname"))
						notification.setSendLastName(sender.getString("lastname"));
					if (sender.has("usertag"))
						notification.setSenderUserTag(sender.getString("usertag"));
					if (sender.has("photo"))
						notification.setSenderProfilePicture(sender.getString("photo"));
					// Added only inside the sender block, so a notification without "sender" is
					// left out of the result.
					listNotifications.add(notification);
				}
			}

		} catch (Exception e) {
		}

		return listNotifications;
	}

	/**
	 * Parse shape data
	 *
	 * @param shapeObj
	 * @return the shape, or null when its type is missing or unknown
	 */
	public static Shape parseShapeData(JSONObject shapeObj) {
		// Only the four known types create a shape. Anything else, or no type, returns null before
		// other keys are read.
		Shape shp = null;

		try {
			if (shapeObj.has("type")) {
				String type = shapeObj.getString("type");
				if (type.equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
					shp = new CircleShape();
				} else if (type.equalsIgnoreCase(Shape.TYPE_POLYGON)) {
					shp = new PolygonShape();
				} else if (type.equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
					shp = new RectangleShape();
				} else if (type.equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
					shp = new PolylineShape();
				}
			}

			if (shp == null)
				return null;

			// Read without a has() check. A missing id throws, and the catch below returns the
			// shape already created, without an id.
			shp.setId(shapeObj.getInt("id"));

			if (shapeObj.has("title"))
				shp.setTitle(shapeObj.getString("title"));

			if (shapeObj.has("description"))
				shp.setDescription(shapeObj.getString("description"));

			if (shapeObj.has("isOwner"))
				shp.setIsOwner(shapeObj.getBoolean("isOwner"));

			if (shapeObj.has("sharing"))
				shp.setSharing(shapeObj.getInt("sharing"));

			if (shapeObj.has("created"))
				shp.setCreated(shapeObj.getString("created"));

			if (shapeObj.has("updated"))
				shp.setUpdated(shapeObj.getString("updated"));

			if (shapeObj.has("owner")) {
				shp.setOwnerId(shapeObj.getJSONObject("owner").getInt("id"));
			}

			if (shapeObj.has("data")) {
				JSONObject dataObj = shapeObj.getJSONObject("data");

				// The geometry branch is chosen by shp.getType(), which comes from the subclass
				// created above. Each point needs numeric "lat" and "lng".
				if (shp.getType().equalsIgnoreCase(Shape.TYPE_POLYGON) || shp.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
					if (dataObj.has("paths")) {
						JSONArray pathArray = dataObj.getJSONArray("paths");
						ArrayList<MapPoint> listOfPaths = new ArrayList<MapPoint>();

						if (pathArray != null && pathArray.length() > 0) {
							for (int nI = 0; nI < pathArray.length(); nI++) {
								JSONObject pathObj = pathArray.getJSONObject(nI);
								MapPoint point = new MapPoint();
								point.setLat(pathObj.getDouble("lat"));
								point.setLng(pathObj.getDouble("lng"));
								listOfPaths.add(point);
							}
						}

						if (shp.getType().equalsIgnoreCase(Shape.TYPE_POLYGON)) {
							((PolygonShape) shp).setPaths(listOfPaths);
						} else {
							((PolylineShape) shp).setPaths(listOfPaths);
						}

					}
				} else if (shp.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
					if (dataObj.has("center")) {
						MapPoint point = new MapPoint();
						JSONObject pointObj = dataObj.getJSONObject("center");
						point.setLat(pointObj.getDouble("lat"));
						point.setLng(pointObj.getDouble("lng"));
						((CircleShape) shp).setCenter(point);
					}

					if (dataObj.has("radius"))
						((CircleShape) shp).setRadius(dataObj.getDouble("radius"));

				} else if (shp.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
					// A rectangle's bounds are read as a list of points, the same way as polygon
					// paths.
					if (dataObj.has("bounds")) {
						JSONArray pathArray = dataObj.getJSONArray("bounds");
						ArrayList<MapPoint> listOfPaths = new ArrayList<MapPoint>();

						if (pathArray != null && pathArray.length() > 0) {
							for (int nI = 0; nI < pathArray.length(); nI++) {
								JSONObject pathObj = pathArray.getJSONObject(nI);
								MapPoint point = new MapPoint();
								point.setLat(pathObj.getDouble("lat"));
								point.setLng(pathObj.getDouble("lng"));
								listOfPaths.add(point);
							}
						}
						((RectangleShape) shp).setBounds(listOfPaths);
					}
				}

				// "options" must contain "color". Without it getString throws, and the shape is
				// returned without a color.
				if (dataObj.has("options")) {
					JSONObject optionObj = dataObj.getJSONObject("options");
					shp.setColor(optionObj.getString("color"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return shp;
	}

	/**
	 * Fills geometry and color on an existing shape from its stored bound JSON, which has the same
	 * layout as the "data" object in parseShapeData. It does nothing for a null shape or empty
	 * JSON, and a JSONException leaves the geometry read so far.
	 */
	public static void parseShapeBoundData(Shape shp) {
		if (shp == null || TextUtils.isEmpty(shp.getBoundJson())) {
			return;
		}
		try {
			// Changes the shape in place and returns nothing, so callers must use the same
			// instance afterwards.
			JSONObject dataObj = new JSONObject(shp.getBoundJson());
			if (shp.getType().equalsIgnoreCase(Shape.TYPE_POLYGON) || shp.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
				if (dataObj.has("paths")) {
					JSONArray pathArray = dataObj.getJSONArray("paths");
					ArrayList<MapPoint> listOfPaths = new ArrayList<MapPoint>();

					if (pathArray != null && pathArray.length() > 0) {
						for (int nI = 0; nI < pathArray.length(); nI++) {
							JSONObject pathObj = pathArray.getJSONObject(nI);
							MapPoint point = new MapPoint();
							point.setLat(pathObj.getDouble("lat"));
							point.setLng(pathObj.getDouble("lng"));
							listOfPaths.add(point);
						}
					}

					if (shp.getType().equalsIgnoreCase(Shape.TYPE_POLYGON)) {
						((PolygonShape) shp).setPaths(listOfPaths);
					} else {
						((PolylineShape) shp).setPaths(listOfPaths);
					}

				}
			} else if (shp.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
				if (dataObj.has("center")) {
					MapPoint point = new MapPoint();
					JSONObject pointObj = dataObj.getJSONObject("center");
					point.setLat(pointObj.getDouble("lat"));
					point.setLng(pointObj.getDouble("lng"));
					((CircleShape) shp).setCenter(point);
				}

				if (dataObj.has("radius"))
					((CircleShape) shp).setRadius(dataObj.getDouble("radius"));

			} else if (shp.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
				if (dataObj.has("bounds")) {
					JSONArray pathArray = dataObj.getJSONArray("bounds");
					ArrayList<MapPoint> listOfPaths = new ArrayList<MapPoint>();

					if (pathArray != null && pathArray.length() > 0) {
						for (int nI = 0; nI < pathArray.length(); nI++) {
							JSONObject pathObj = pathArray.getJSONObject(nI);
							MapPoint point = new MapPoint();
							point.setLat(pathObj.getDouble("lat"));
							point.setLng(pathObj.getDouble("lng"));
							listOfPaths.add(point);
						}
					}
					((RectangleShape) shp).setBounds(listOfPaths);
				}
			}

			if (dataObj.has("options")) {
				JSONObject optionObj = dataObj.getJSONObject("options");
				shp.setColor(optionObj.getString("color"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses a saved publication template into flat fields. Id lists and users become comma-joined
	 * strings, and attachments are kept as raw JSON. It declares JSONException and has no catch
	 * except around share users, so other bad keys throw to the caller.
	 */
	public static PublicationFavorite parsePublicationFav(JSONObject jsonObject) throws JSONException {
		PublicationFavorite publication = new PublicationFavorite();
		JSONObject obj;

		if (jsonObject.has("id"))
			publication.id = jsonObject.getInt("id");

		if (jsonObject.has("name"))
			publication.name = jsonObject.getString("name");

		if (jsonObject.has("legend"))
			publication.legend = jsonObject.getString("legend");

		if (jsonObject.has("sharing")) {
			obj = jsonObject.getJSONObject("sharing");
			if (obj.has("share")) {
				publication.share = obj.getInt("share");
			}

			if (obj.has("withouts")) {
				JSONArray array = obj.getJSONArray("withouts");
				for (int nI = 0; nI < array.length(); nI++) {

				}
			}
		}

		if (jsonObject.has("color") && jsonObject.get("color") instanceof JSONObject) {
			JSONObject jsonObj = jsonObject.getJSONObject("color");
			if (jsonObj.has("id")) {
				publication.color = jsonObj.getInt("id");
			}
		}

		// Hunt ids are comma-joined. Example: hunts with ids 4 and 8 give "4,8". Entries without
		// "id" are skipped, and a non-array value leaves hunts unset.
		if (jsonObject.has("hunts") && jsonObject.get("hunts") instanceof JSONArray) {
			JSONArray array = jsonObject.getJSONArray("hunts");
			JSONObject ownerObject;
			String idHuntS = "";
			for (int nI = 0; nI < array.length(); nI++) {
				ownerObject = array.getJSONObject(nI);
				if (ownerObject.has("id")) {
					String value = String.valueOf(ownerObject.getInt("id"));
					if (TextUtils.isEmpty(idHuntS))
						idHuntS = value;
					else
						idHuntS += ("," + value);
				}
			}
			publication.hunts = idHuntS;
		}
		if (jsonObject.has("groups") && jsonObject.get("groups") instanceof JSONArray) {
			JSONArray array = jsonObject.getJSONArray("groups");
			JSONObject ownerObject;
			String idGroupS = "";
			for (int nI = 0; nI < array.length(); nI++) {
				ownerObject = array.getJSONObject(nI);
				if (ownerObject.has("id")) {
					String value = String.valueOf(ownerObject.getInt("id"));
					if (TextUtils.isEmpty(idGroupS))
						idGroupS = value;
					else
						idGroupS += ("," + value);
				}
			}
			publication.groups = idGroupS;
		}

		if (jsonObject.has("category_id")) {
			publication.category_id = jsonObject.getInt("category_id");
		}

		if (jsonObject.has("card_id")) {
			publication.card_id = jsonObject.getInt("card_id");
		}
		if (jsonObject.has("category_tree")) {
			publication.category_tree = jsonObject.getString("category_tree");
		}

		if (jsonObject.has("specific")) {
			publication.specific = jsonObject.getInt("specific");
		}
		// A missing animal is stored as -1, so code using the template can tell it was never
		// chosen.
		if (jsonObject.has("animal")) {
			publication.animal = jsonObject.getInt("animal");
		} else {
			publication.animal = -1;
		}

		// attachments
		if (jsonObject.has("attachments")) {
			// Stored as the raw array text. It is the same format that getAttachmentsForFavorite
			// produces.
			JSONArray array = jsonObject.getJSONArray("attachments");
			publication.attachments = array.toString();

		}

		if (jsonObject.has("receivers")) {
			JSONArray array = jsonObject.getJSONArray("receivers");
			ArrayList<Receiver> receivers = new ArrayList<Receiver>();
			JSONObject receiverObj;
			Receiver receiver;
			for (int nI = 0; nI < array.length(); nI++) {
				receiverObj = array.getJSONObject(nI);
				receiver = new Receiver();
				if (receiverObj.has("id")) {
					receiver.id = receiverObj.getInt("id");
				}
				if (receiverObj.has("name")) {
					receiver.name = receiverObj.getString("name");
				}
				receivers.add(receiver);
			}
			publication.receivers = receivers;
		}

		if (jsonObject.has("shareusers") && jsonObject.get("shareusers") instanceof JSONArray) {
			JSONArray shareUserArray = jsonObject.getJSONArray("shareusers");
			int nCount = shareUserArray.length();
			String allUsers = "";
			for (int nI = 0; nI < nCount; nI++) {
				try {
					JSONObject userObj = shareUserArray.getJSONObject(nI);
					// Each user becomes "id_fullname", and users are joined by commas. Example:
					// "12_Name,15_Other". A user missing either key throws inside the inner try
					// and is skipped.
					String strUser = userObj.getString("id") + "_" + userObj.getString("fullname");
					if (!TextUtils.isEmpty(allUsers))
						allUsers += ("," + strUser);
					else
						allUsers += strUser;
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			publication.shareUsers = allUsers;
		}

		return publication;
	}

	/**
	 * Although it declares JSONException, every exception is caught and logged, and the weapon is
	 * returned with whatever was read before the failure.
	 */
	public static Weapon parseWeapon(JSONObject userObject) throws JSONException {
		Weapon weapon = new Weapon();
		try {

			if (userObject.has("id"))
				weapon.id = userObject.getInt("id");

			if (userObject.has("name"))
				weapon.name = userObject.getString("name");

			// -1 marks a weapon with no type.
			if (userObject.has("type"))
				weapon.type = userObject.getInt("type");
			else
				weapon.type = -1;
			JSONObject _calibreJs, _brandObjTemp;
			Calibre _calibre;
			Brand _brand;
			// Calibre and brand need both "id" and "name". A missing one throws and stops all
			// later reads, including photo and documents.
			if (userObject.has("calibre")) {
				_calibreJs = userObject.getJSONObject("calibre");
				_calibre = new Calibre();
				_calibre.id = _calibreJs.getInt("id");
				_calibre.name = _calibreJs.getString("name");
				weapon.calibre = _calibre;
			}
			if (userObject.has("brand")) {
				_brandObjTemp = userObject.getJSONObject("brand");
				_brand = new Brand();
				_brand.id = _brandObjTemp.getInt("id");
				_brand.name = _brandObjTemp.getString("name");
				weapon.brand = _brand;
			}

			JSONObject photoObj;
			if (userObject.has("photo")) {
				photoObj = userObject.getJSONObject("photo");
				if (photoObj.has("path"))
					weapon.photo = photoObj.getString("path");
			}

			JSONArray documentsArray;

			if (userObject.has("medias")) {
				documentsArray = userObject.getJSONArray("medias");
				if (documentsArray != null && documentsArray.length() > 0) {
					JSONObject _objDocument;
					WeaponAlbum album;
					weapon.documents = new ArrayList<WeaponAlbum>();
					for (int _nIndex = 0; _nIndex < documentsArray.length(); _nIndex++) {
						_objDocument = documentsArray.getJSONObject(_nIndex);
						album = new WeaponAlbum();
						album.id = "";
						if (_objDocument.has("id"))
							album.id_server = _objDocument.getString("id");

						// The server media type is mapped to the app's string codes: 100 to "1",
						// 101 to "3", and anything else to "0". A document without "type" keeps
						// its default.
						if (_objDocument.has("type")) {
							int nType = _objDocument.getInt("type");
							if (nType == 100)
								album.mediaType = "1";
							else if (nType == 101)
								album.mediaType = "3";
							else
								album.mediaType = "0";
						}

						if (_objDocument.has("path")) {
							album.data = _objDocument.getString("path");
							// The title is the file name without folder or extension. Example:
							// "/docs/permit.pdf" gives "permit". A path with no dot, or a dot
							// before the last slash, makes substring throw, which stops the
							// remaining documents.
							album.title = album.data.substring(album.data.lastIndexOf("/") + 1, album.data.lastIndexOf("."));
						}
						weapon.documents.add(album);
					}
				}
			}

		} catch (Exception e) {
			Logger.e("DataParseUtils.parseWeapon", "", e);
		}

		return weapon;
	}

	/**
	 * Like parseWeapon, it catches every exception internally despite declaring JSONException, and
	 * returns the dog with the fields read so far.
	 */
	public static Dog parseDog(JSONObject userObject) throws JSONException {
		Dog _dogObj = new Dog();
		try {

			if (userObject.has("id"))
				_dogObj.id = userObject.getInt("id");

			if (userObject.has("name"))
				_dogObj.name = userObject.getString("name");

			JSONObject _typeJs, _breedObjTemp;
			if (userObject.has("type")) {
				_typeJs = userObject.getJSONObject("type");
				_dogObj.type = DataParseUtils.parseTypeDog(_typeJs);
			}

			if (userObject.has("breed")) {
				_breedObjTemp = userObject.getJSONObject("breed");
				_dogObj.breedDog = DataParseUtils.parseBreedDog(_breedObjTemp);
			}

			// -1 marks an unknown sex.
			if (userObject.has("sex"))
				_dogObj.sex = userObject.getInt("sex");
			else
				_dogObj.sex = -1;

			if (userObject.has("birthday"))
				_dogObj.birthday = userObject.getString("birthday");

			JSONObject photoObj;
			if (userObject.has("photo")) {
				photoObj = userObject.getJSONObject("photo");
				if (photoObj.has("path"))
					_dogObj.photo = photoObj.getString("path");
			}

			JSONArray documentsArray;

			if (userObject.has("medias")) {
				documentsArray = userObject.getJSONArray("medias");
				if (documentsArray != null && documentsArray.length() > 0) {
					JSONObject _objDocument;
					WeaponAlbum album;
					_dogObj.documents = new ArrayList<WeaponAlbum>();
					for (int _nIndex = 0; _nIndex < documentsArray.length(); _nIndex++) {
						_objDocument = documentsArray.getJSONObject(_nIndex);
						album = new WeaponAlbum();
						album.id = "";
						if (_objDocument.has("id"))
							album.id_server = _objDocument.getString("id");

						if (_objDocument.has("type")) {
							int nType = _objDocument.getInt("type");
							if (nType == 100)
								album.mediaType = "1";
							else if (nType == 101)
								album.mediaType = "3";
							else
								album.mediaType = "0";
						}

						if (_objDocument.has("path")) {
							album.data = _objDocument.getString("path");
							album.title = album.data.substring(album.data.lastIndexOf("/") + 1, album.data.lastIndexOf("."));
						}
						_dogObj.documents.add(album);
					}
				}
			}

		} catch (Exception e) {
			Logger.e("DataParseUtils.parseDog", "", e);
		}
		return _dogObj;
	}

	/**
	 * Errors are swallowed, so this always returns a breed object, empty if nothing could be read.
	 */
	public static BreedDog parseBreedDog(JSONObject userObject) {
		BreedDog _breedObj = new BreedDog();
		try {
			if (userObject.has("id"))
				_breedObj.id = userObject.getInt("id");

			if (userObject.has("name"))
				_breedObj.name = userObject.getString("name");

		} catch (Exception e) {
		}
		return _breedObj;
	}

	/**
	 * Same swallowing rule as parseBreedDog: a type object is always returned.
	 */
	public static TypeDog parseTypeDog(JSONObject userObject) {
		TypeDog _typeDogObj = new TypeDog();
		try {
			if (userObject.has("id"))
				_typeDogObj.id = userObject.getInt("id");

			if (userObject.has("name"))
				_typeDogObj.name = userObject.getString("name");
		} catch (Exception e) {

		}
		return _typeDogObj;
	}

	/**
	 * Any exception is swallowed and the paper is returned partly filled.
	 */
	public static Paper parsePaperData(JSONObject userObject) {
		Paper paper = new Paper();
		try {
			if (userObject.has("id"))
				paper.id = userObject.getInt("id");

			if (userObject.has("name"))
				paper.name = userObject.getString("name");

			if (userObject.has("text"))
				paper.text = userObject.getString("text");

			if (userObject.has("type"))
				paper.type = userObject.getInt("type");

			if (userObject.has("title"))
				paper.title = userObject.getString("title");

			if (userObject.has("deletable"))
				paper.deletable = userObject.getInt("deletable");

			JSONArray documentsArray;

			if (userObject.has("medias")) {
				documentsArray = userObject.getJSONArray("medias");
				if (documentsArray != null && documentsArray.length() > 0) {
					JSONObject _objDocument;
					WeaponAlbum album;
					paper.documents = new ArrayList<WeaponAlbum>();
					for (int _nIndex = 0; _nIndex < documentsArray.length(); _nIndex++) {
						_objDocument = documentsArray.getJSONObject(_nIndex);
						album = new WeaponAlbum();
						album.id = "";
						// Same type mapping and title rule as for weapons. Unlike weapons and
						// dogs, no server id is read for paper documents.
						if (_objDocument.has("type")) {
							int nType = _objDocument.getInt("type");
							if (nType == 100)
								album.mediaType = "1";
							else if (nType == 101)
								album.mediaType = "3";
							else
								album.mediaType = "0";
						}

						if (_objDocument.has("path")) {
							album.data = _objDocument.getString("path");
							album.title = album.data.substring(album.data.lastIndexOf("/") + 1, album.data.lastIndexOf("."));
						}
						paper.documents.add(album);
					}
				}
			}

		} catch (Exception e) {
		}
		return paper;
	}

	/**
	 * Any exception is swallowed, so a user object is always returned.
	 */
	public static UserLocked parseUserLock(JSONObject userObject) {
		UserLocked userLock = new UserLocked();
		try {
			if (userObject.has("id"))
				userLock.id = userObject.getInt("id");

			if (userObject.has("fullname"))
				userLock.fullname = userObject.getString("fullname");

			if (userObject.has("usertag"))
				userLock.usertag = userObject.getString("usertag");

			if (userObject.has("photo"))
				userLock.image = userObject.getString("photo");

		} catch (Exception e) {
		}
		return userLock;
	}

	/**
	 * Returns the agendas under "live" whose end date is still in the future. Any exception,
	 * including a null from parseHuntAgenda, stops parsing and returns the agendas kept so far.
	 */
	public static ArrayList<MesLounges> getLiveAgendas(String mainJson) {
		ArrayList<MesLounges> listLounges = new ArrayList<MesLounges>();

		try {
			JSONObject mainObj = new JSONObject(mainJson);

			MesLounges lounges;
			if (mainObj.has("live")) {
				JSONArray liveArray = mainObj.getJSONArray("live");
				if (liveArray != null) {
					// The single-item branch applies the same test as the loop below, so both
					// paths keep an agenda under the same rule.
					if (liveArray.length() == 1) {// one live agenda
						lounges = parseHuntAgenda(liveArray.getJSONObject(0));
						// The end date is parsed with the offset pattern used elsewhere in this
						// class and compared with the current time in milliseconds.
						long endDateInMillis = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", lounges.getEndDate());
						Calendar c = Calendar.getInstance();
						c.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
						long timeInMillis = c.getTimeInMillis();

						// Only a strictly positive difference keeps the agenda. Example: an end
						// one hour ahead gives 3600000 and is kept. An end exactly now gives 0 and
						// is dropped.
						long timeDiff = endDateInMillis - timeInMillis;
						if (timeDiff > 0) {
							listLounges.add(lounges);
						}
					} else {
						for (int nI = 0; nI < liveArray.length(); nI++) {
							lounges = parseHuntAgenda(liveArray.getJSONObject(nI));
							long endDateInMillis = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", lounges.getEndDate());
							Calendar c = Calendar.getInstance();
							c.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
							long timeInMillis = c.getTimeInMillis();
							long timeDiff = endDateInMillis - timeInMillis;
							if (timeDiff > 0) {
								listLounges.add(lounges);
							}
						}

					}

				}
			}

		} catch (Exception e) {
		}

		return listLounges;
	}
}
