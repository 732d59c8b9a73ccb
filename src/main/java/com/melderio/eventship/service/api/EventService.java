/*
 * Each static method here runs one event-related server request on a new background thread, parses
 * the JSON reply, copies the result into the local DAOs, and reports back through a Handler built
 * from the caller's ResultCallback. Every method follows the same order: create the handler on the
 * calling thread, add the common parameters, send the request, stop early if handleTimeout reports
 * a timeout, then build exactly one message (object, error, string or network error) and send it.
 * Database writes happen before the message is sent, so the local tables already match the server
 * reply when it is delivered. The four list methods share saveEvents, and the three attender list
 * methods share one direction-based rule for replacing or merging stored rows.
 */
package com.melderio.eventship.service.api;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melderio.eventship.R;
import com.melderio.eventship.service.database.AttenderDao;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.service.database.EventMessageDao;
import com.melderio.eventship.service.database.FeedUpdateDao;
import com.melderio.eventship.service.database.InvitationDao;
import com.melderio.eventship.service.database.UsersBriefDao;
import com.melderio.eventship.util.HttpClient;
import com.melderio.eventship.util.JsonUtils;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.javabean.Attenders;
import com.melderio.eventship.javabean.EventMessage;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.javabean.FeedUpdate;
import com.melderio.eventship.javabean.Invitation;
import com.melderio.eventship.javabean.UsersBrief;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own. Handler creation, the common parameters, the status check and the
 * message builders are all called unqualified and come from RequestHelper.
 */
public class EventService extends RequestHelper {
	/**
	 * Each method logs its exceptions under this tag, prefixed with its own endpoint label.
	 */
	private final static String TAG = EventService.class.getSimpleName();

	/**
	 * Posts a new event. On success the event from the reply is stored locally, and the same
	 * object is delivered as the callback result.
	 */
	public static void createEvent(final Context context, final ContentValues params,
			ResultCallback callback) {

		// Created on the caller's thread before the worker starts. The worker only uses it to
		// deliver its single message.
		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				// Called inside run(), so params is prepared on the worker thread. updateEvent and
				// updateInvitationStatus later strip appkey, version and access_token from this
				// same object before reusing it for a local update.
				addCommonParams(params, context);

				String raw = HttpClient.post("http://api.calendar-service.example/event/create", params);

				// When handleTimeout returns true, the method returns without building or sending
				// any message of its own.
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					// A reply that is not valid JSON throws here and ends in the network-error
					// message below. So does any exception from the DAO calls inside the try.
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {
						Events event = JsonUtils.readEntity(json.getJSONObject("event").toString(),
								Events.class);

						// event_type is overwritten with 3 before the insert, so the stored row
						// and the delivered object both carry that value, whatever the server
						// sent.
						event.setEvent_type(3);
						EventDao.getInstance(context).insert(event);

						msg = buildObjectMessage(handler, event);
					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					// Any exception in the try lands here, including parse and database failures.
					// Writes already made to the DAOs before the failure are not undone.
					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "create_event:" + e.toString());
				}

				// Reached on every path except the early timeout return, so each call sends
				// exactly one message.
				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Unlike createEvent, a successful reply stores nothing locally. The callback receives only a
	 * localized success string.
	 */
	public static void createRepeatEvent(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.post("http://calendar-service.example/api/event/create_repeat_event", params);

				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {
						// The reply body is not read beyond its status.
						msg = buildObjectMessage(handler,
								context.getString(R.string.create_repeat_event_success));
					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "create_repeat_event:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Fetches a week of events and replaces the local copy for the date range the server reports,
	 * through saveEvents.
	 */
	public static void listEventsWeek(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://calendar-service.example/api/event/list_events_week", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {

					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {
						String from = json.getString("startdate");
						String to = json.getString("untildate");
						// The total of the three counts decides whether the events array is read
						// at all. For example, counts 2, 0 and 1 give 3 and the array is parsed.
						// Counts 0, 0 and 0 leave events null and never touch the events key.
						int eventsCount = json.getInt("create_num") + json.getInt("eyeon_num")
								+ json.getInt("attend_num");
						ArrayList<Events> events = null;
						if (eventsCount > 0) {
							events = JsonUtils.readEntityList(json.getJSONArray("events")
									.toString(), Events.class);
						}

						// The range to clear is the server's startdate and untildate, not anything
						// from the request parameters.
						saveEvents(context, eventsCount, events, from, to);

						msg = buildObjectMessage(handler,
								context.getString(R.string.update_event_success));
					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "list_events_week:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();
	}

	/**
	 * Same flow as listEventsWeek against the weekofDay endpoint. Only the URL and log label
	 * differ.
	 */
	public static void listEventsWeekOfDay(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://calendar-service.example/api/event/list_events_weekofDay", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {

					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {
						String from = json.getString("startdate");
						String to = json.getString("untildate");
						int eventsCount = json.getInt("create_num") + json.getInt("eyeon_num")
								+ json.getInt("attend_num");
						ArrayList<Events> events = null;
						if (eventsCount > 0) {
							events = JsonUtils.readEntityList(json.getJSONArray("events")
									.toString(), Events.class);
						}

						saveEvents(context, eventsCount, events, from, to);

						msg = buildObjectMessage(handler,
								context.getString(R.string.update_event_success));
					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "list_events_weekofDay:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();
	}

	/**
	 * Same flow as listEventsWeek against the single-day endpoint. The returned range bounds what
	 * saveEvents clears.
	 */
	public static void listEventsDay(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://calendar-service.example/api/event/list_events_day", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {

					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {
						String from = json.getString("startdate");
						String to = json.getString("untildate");
						int eventsCount = json.getInt("create_num") + json.getInt("eyeon_num")
								+ json.getInt("attend_num");
						ArrayList<Events> events = null;
						if (eventsCount > 0) {
							events = JsonUtils.readEntityList(json.getJSONArray("events")
									.toString(), Events.class);
						}

						saveEvents(context, eventsCount, events, from, to);

						msg = buildObjectMessage(handler,
								context.getString(R.string.update_event_success));
					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "list_events_day:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();
	}

	/**
	 * Same flow as listEventsWeek for an arbitrary period. A reply with all three counts at zero
	 * empties the stored range.
	 */
	public static void listEventPeriod(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://calendar-service.example/api/event/list_event_period", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {

					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {
						String from = json.getString("startdate");
						String to = json.getString("untildate");
						int eventsCount = json.getInt("create_num") + json.getInt("eyeon_num")
								+ json.getInt("attend_num");
						ArrayList<Events> events = null;
						if (eventsCount > 0) {
							events = JsonUtils.readEntityList(json.getJSONArray("events")
									.toString(), Events.class);
						}

						saveEvents(context, eventsCount, events, from, to);

						msg = buildObjectMessage(handler,
								context.getString(R.string.update_event_success));
					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "list_event_period:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();
	}

	/**
	 * Local rows are removed only after the server confirms. The event to remove is chosen by
	 * event_id from the request parameters.
	 */
	public static void deleteEvent(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://calendar-service.example/api/event/delete_event", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {

					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {
						EventDao eventDao = EventDao.getInstance(context);
						AttenderDao attenderDao = AttenderDao.getInstance(context);

						// event_id must be present in params: getAsLong yields null for a missing
						// key, the unboxing into long throws, and the catch reports it as a
						// network error.
						long eventId = params.getAsLong("event_id");
						eventDao.delete(eventId);
						// The event's attender rows are removed together with the event row.
						attenderDao.deleteByEventId(eventId);

						msg = buildObjectMessage(handler,
								context.getString(R.string.delete_event_success));

					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "delete_event:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Deletes a repeating event on the server, then removes locally every event id that
	 * findRepeatEventIDs selects for the stored event's series.
	 */
	public static void deleteRepeatEvent(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://calendar-service.example/api/event/delete_repeat_event", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {

					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {
						EventDao eventDao = EventDao.getInstance(context);
						AttenderDao attenderDao = AttenderDao.getInstance(context);

						long eventId = params.getAsLong("event_id");
						// delete_way 0 passes null instead of a start date to findRepeatEventIDs.
						// Any other value passes the start date of the stored event named by
						// event_id.
						int deleteWay = params.getAsInteger("delete_way");

						// The event must still be in the local table, because its series and start
						// date select which ids are removed.
						Events ev = eventDao.find(eventId);
						long[] eventIds = eventDao.findRepeatEventIDs(ev.getSeries(),
								deleteWay == 0 ? null : ev.getStartdate());

						// Attenders for the whole id set are removed before the events themselves.
						attenderDao.deleteByEventIds(eventIds);
						eventDao.deleteAll(eventIds);

						msg = buildObjectMessage(handler,
								context.getString(R.string.delete_event_success));

					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "delete_repeat_event:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Fetches one event with its creator and upserts both locally. The callback result is null and
	 * carries no data.
	 */
	public static void readEvent(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://api.calendar-service.example/event/read", params);

				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {
						Events event = JsonUtils.readEntity(json.getJSONObject("event").toString(),
								Events.class);
						UsersBrief user = JsonUtils.readEntity(json.getJSONObject("creator")
								.toString(), UsersBrief.class);
						// insertOrUpdate is used here, so reading an event already stored
						// refreshes it rather than adding a second row.
						EventDao.getInstance(context).insertOrUpdate(event);
						UsersBriefDao.getInstance(context).insertOrUpdate(user);

						msg = buildObjectMessage(handler, null);
					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "read_event:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Posts changes to an event and, on success, applies the same values to the stored event.
	 */
	public static void updateEvent(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.post("http://api.calendar-service.example/event/update", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {

						// params is reused as the local update values, so the keys added for the
						// request are removed first. Everything else the caller put into params
						// goes to EventDao.update.
						params.remove("appkey");
						params.remove("version");
						params.remove("access_token");

						EventDao.getInstance(context).update(params);

						msg = buildObjectMessage(handler,
								context.getString(R.string.update_event_success));
					} else {

						// A rejected update reports a fixed localized failure string rather than
						// the server's error body.
						msg = buildStringMessage(handler,

						context.getString(R.string.update_event_fail));
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "update_event:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Fetches invitations for a date window and replaces the stored ones, both for the returned
	 * events and for the requested window.
	 */
	public static void getInvitations(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://calendar-service.example/api/event/get_invitations", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {

						InvitationDao invitationDao = InvitationDao.getInstance(context);
						// start and end come from the request parameters, not the reply, and bound
						// the stored rows that are cleared.
						String startDate = params.getAsString("start");
						String endDate = params.getAsString("end");

						int count = json.getInt("count");
						// On a non-empty reply, stored rows are removed first by the returned
						// event ids, then by date range, and the fresh list is then inserted. For
						// example, invitations for events 7 and 9 replace older rows for 7 and 9,
						// even if those lay outside start..end.
						if (count > 0) {
							ArrayList<Invitation> invitations = JsonUtils.readEntityList(
									json.getJSONArray("invitations").toString(), Invitation.class);

							int size = invitations.size();
							long[] invitationIds = new long[size];
							for (int i = 0; i < size; i++) {
								invitationIds[i] = invitations.get(i).getEvent_id();
							}
							invitationDao.delete(invitationIds);
							invitationDao.deleteByDate(startDate, endDate);

							invitationDao.insert(invitations);

							msg = buildObjectMessage(handler,
									context.getString(R.string.get_invitations_success));

						} else {

							// An empty reply still clears the requested range, so that window ends
							// up with no stored invitations.
							invitationDao.deleteByDate(startDate, endDate);

							msg = buildObjectMessage(handler,
									context.getString(R.string.get_invitations_null));
						}

					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "get_invitations:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Sends the user's answer to an invitation, then updates the stored invitation, attender and
	 * event to match.
	 */
	public static void updateInvitationStatus(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://calendar-service.example/api/event/update_invitations_status", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {

						// The attender from the reply goes through AttenderDao.update, while
						// updateAttendStatus and joinEvent use insertOrUpdate.
						Attenders attender = JsonUtils.readEntity(
								json.getJSONObject("attender").toString(), Attenders.class);

						// update the stored invitation status
						InvitationDao invitationDao = InvitationDao.getInstance(context);
						ContentValues values = new ContentValues();
						// The requested status, not a value from the reply, is written to every
						// stored invitation with this event_id.
						values.put("status", params.getAsInteger("status"));
						invitationDao.update(values, new String[] { "event_id" },
								new String[] { params.getAsString("event_id") });

						// update the stored attender
						AttenderDao.getInstance(context).update(attender);

						// update the stored event type
						params.put("event_type", params.getAsInteger("status"));
						// event_type was just set to the requested status. status, user_id and the
						// request-only keys are removed so that the remaining values, including
						// event_id, are what EventDao.update receives.
						params.remove("status");
						params.remove("user_id");
						params.remove("access_token");
						params.remove("appkey");
						params.remove("version");
						EventDao.getInstance(context).update(params);

						msg = buildObjectMessage(handler,
								context.getString(R.string.update_invitation_status_success));

					} else {

						// A rejected change reports a fixed localized failure string instead of
						// the server error.
						msg = buildStringMessage(handler,

						context.getString(R.string.update_invitation_status_fail));
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "update_invitations_status:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Changes the user's attendance and spreads the resulting status to the stored attender,
	 * invitation and event.
	 */
	public static void updateAttendStatus(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://api.calendar-service.example/event/update_attend_status", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {

						Attenders attender = JsonUtils.readEntity(
								json.getJSONObject("attender").toString(), Attenders.class);

						// Here the status comes from the server's attender record. That one value
						// is copied to the attender, the invitation and the event's event_type,
						// and returned as new_status.
						int status = attender.getStatus();

						// update the stored attender
						AttenderDao.getInstance(context).insertOrUpdate(attender);

						// update the stored invitation status
						InvitationDao invitationDao = InvitationDao.getInstance(context);
						ContentValues values = new ContentValues();
						values.put("status", status);
						invitationDao.update(values, new String[] { "event_id" },
								new String[] { String.valueOf(attender.getEvent_id()) });

						// update the stored event type
						EventDao eventDao = EventDao.getInstance(context);
						// Built separately from params, so the event update holds only event_id
						// and event_type.
						ContentValues v = new ContentValues();
						v.put("event_id", attender.getEvent_id());
						v.put("event_type", status);
						eventDao.update(v);

						HashMap<String, Integer> map = new HashMap<String, Integer>();
						map.put("new_status", status);
						msg = buildObjectMessage(handler, map);

					} else {
						// Reuses the invitation-status failure string, and the server's error body
						// is not passed on.
						msg = buildStringMessage(handler,

						context.getString(R.string.update_invitation_status_fail));
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "update_attend_status:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Makes the same local updates as updateAttendStatus, but a rejected request passes the server
	 * error through buildErrorMessage.
	 */
	public static void joinEvent(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://api.calendar-service.example/event/join", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {

						Attenders attender = JsonUtils.readEntity(
								json.getJSONObject("attender").toString(), Attenders.class);

						// update the stored attender
						AttenderDao.getInstance(context).insertOrUpdate(attender);

						// update the stored invitation status
						InvitationDao invitationDao = InvitationDao.getInstance(context);
						ContentValues values = new ContentValues();
						values.put("status", attender.getStatus());
						invitationDao.update(values, new String[] { "event_id" },
								new String[] { String.valueOf(attender.getEvent_id()) });

						// update the stored event type
						EventDao eventDao = EventDao.getInstance(context);
						ContentValues v = new ContentValues();
						v.put("event_id", attender.getEvent_id());
						v.put("event_type", attender.getStatus());
						eventDao.update(v);

						// The callback receives a map with the single key new_status, taken from
						// the attender the server returned.
						HashMap<String, Integer> map = new HashMap<String, Integer>();
						map.put("new_status", attender.getStatus());
						msg = buildObjectMessage(handler, map);

					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "join_event:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Fetches the user's own attender records for an event and merges or replaces the stored ones
	 * according to direction.
	 */
	public static void getSelfAttender(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://calendar-service.example/api/event/get_self_attender", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {

						int count = json.getInt("count");

						AttenderDao attenderDao = AttenderDao.getInstance(context);

						if (count > 0) {

							ArrayList<Attenders> attenders = JsonUtils.readEntityList(json
									.getJSONArray("attenders").toString(), Attenders.class);
							// Any direction but 1 deletes only the ids being returned and
							// reinserts them, so other stored rows stay. For example, stored 4 and
							// 5 with a reply of 5 and 6 ends with 4, 5 and 6. Direction 1 first
							// calls deleteSelfAttender for event_id and user_id, so the reply
							// replaces those rows.
							int direction = params.getAsInteger("direction");

							if (direction != 1) { // delete the returned ids
								int size = attenders.size();
								long[] ids = new long[size];
								for (int i = 0; i < size; i++) {
									ids[i] = attenders.get(i).getId();
								}
								attenderDao.deleteByIds(ids);

							} else { // delete the stored records for this event and user
								long eventId = params.getAsLong("event_id");
								long selfId = params.getAsLong("user_id");
								attenderDao.deleteSelfAttender(eventId, selfId);
							}

							// Runs after either delete branch, so the returned rows are always
							// written last.
							attenderDao.insertOrUpdateAll(attenders);

						} else {
							// nothing returned for direction 1: clear the stored records
							if (params.getAsInteger("direction") == 1) {
								long eventId = params.getAsLong("event_id");
								long selfId = params.getAsLong("user_id");
								attenderDao.deleteSelfAttender(eventId, selfId);
							}

						}

						// The callback receives the server's count, not the number of rows stored.
						// An empty reply with a direction other than 1 changes nothing locally.
						msg = buildObjectMessage(handler, count);

					} else {

						// A rejected status yields a fixed failure string rather than the server's
						// error body.
						msg = buildStringMessage(handler,

						context.getString(R.string.get_self_attender_fail));
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "get_self_attender:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Follows getSelfAttender exactly, except that direction 1 clears rows through
	 * deleteOtherAttender for the given event and user.
	 */
	public static void getOtherAttender(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://calendar-service.example/api/event/get_other_attender", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);
					AttenderDao attenderDao = AttenderDao.getInstance(context);

					if (isStatusOk(json)) {

						int count = json.getInt("count");

						if (count > 0) {
							ArrayList<Attenders> attenders = JsonUtils.readEntityList(json
									.getJSONArray("attenders").toString(), Attenders.class);

							// A missing direction key makes this unboxing throw, and the call is
							// reported as a network error after the count was already read.
							int direction = params.getAsInteger("direction");

							if (direction != 1) { // delete the returned ids
								int size = attenders.size();
								long[] ids = new long[size];
								for (int i = 0; i < size; i++) {
									ids[i] = attenders.get(i).getId();
								}
								attenderDao.deleteByIds(ids);

							} else { // delete the stored records of the other attenders
								long eventId = params.getAsLong("event_id");
								long selfId = params.getAsLong("user_id");
								attenderDao.deleteOtherAttender(eventId, selfId);
							}

							attenderDao.insertOrUpdateAll(attenders);
						} else {
							// nothing returned for direction 1: clear the stored records
							if (params.getAsInteger("direction") == 1) {
								long eventId = params.getAsLong("event_id");
								long selfId = params.getAsLong("user_id");
								attenderDao.deleteOtherAttender(eventId, selfId);
							}
						}

						msg = buildObjectMessage(handler, count);

					} else {

						msg = buildStringMessage(handler,

						context.getString(R.string.get_other_attender_fail));
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "get_other_attender:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Uses the same direction rule, but direction 1 clears every stored attender of the event
	 * through deleteByEventId, and user_id is never read.
	 */
	public static void getEventAttender(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://api.calendar-service.example/event/attender", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {

						int count = json.getInt("count");

						AttenderDao attenderDao = AttenderDao.getInstance(context);

						if (count > 0) {

							ArrayList<Attenders> attenders = JsonUtils.readEntityList(json
									.getJSONArray("attenders").toString(), Attenders.class);

							int direction = params.getAsInteger("direction");

							if (direction != 1) { // delete the returned ids
								int size = attenders.size();
								long[] ids = new long[size];
								for (int i = 0; i < size; i++) {
									ids[i] = attenders.get(i).getId();
								}
								attenderDao.deleteByIds(ids);

							} else { // delete all stored attenders of the event
								long eventId = params.getAsLong("event_id");
								attenderDao.deleteByEventId(eventId);
							}

							// Stored rows for the event are therefore exactly the returned list
							// when direction is 1.
							attenderDao.insertOrUpdateAll(attenders);

						} else {
							// nothing returned for direction 1: clear the stored records
							if (params.getAsInteger("direction") == 1) {
								long eventId = params.getAsLong("event_id");
								attenderDao.deleteByEventId(eventId);
							}
						}

						msg = buildObjectMessage(handler, count);

					} else {

						msg = buildStringMessage(handler,

						context.getString(R.string.get_event_attender_fail));
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "get_event_attender:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Sends invitations and returns a map whose keys appear only when the reply has them.
	 * attenders_msg is a list of user_id and verify_code maps, available and unavailable are
	 * string lists, and time_conflict is an int. Returned attenders are stored locally.
	 */
	public static void inviteAttenders(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://api.calendar-service.example/event/invite", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {

						HashMap<String, Object> map = new HashMap<String, Object>();

						if (json.has("attenders")) {
							ArrayList<Attenders> attenders = JsonUtils.readEntityList(json
									.getJSONArray("attenders").toString(), Attenders.class);

							// insertAll is used here, unlike the insertOrUpdateAll of the attender
							// list methods.
							AttenderDao.getInstance(context).insertAll(attenders);
						}

						if (json.has("attenders_msg")) {
							JSONArray failAttenders = json.getJSONArray("attenders_msg");

							// Each entry must have both user_id and verify_code. A missing one
							// throws, and the whole call reports a network error even though the
							// attenders above were already inserted.
							ArrayList<HashMap<String, String>> resultAttenders = new ArrayList<HashMap<String, String>>();

							int size = failAttenders.length();
							for (int i = 0; i < size; i++) {
								JSONObject singleJson = failAttenders.getJSONObject(i);

								String userId = singleJson.getString("user_id");
								String verifyCode = singleJson.getString("verify_code");

								HashMap<String, String> unitMap = new HashMap<String, String>();
								unitMap.put("user_id", userId);
								unitMap.put("verify_code", verifyCode);

								resultAttenders.add(unitMap);

							}

							map.put("attenders_msg", resultAttenders);
						}

						if (json.has("available")) {
							JSONArray availables = json.getJSONArray("available");

							ArrayList<String> resultMails = new ArrayList<String>();

							int size = availables.length();
							for (int i = 0; i < size; i++) {
								resultMails.add(availables.getString(i));
							}

							map.put("available", resultMails);
						}

						if (json.has("unavailable")) {
							JSONArray unavailables = json.getJSONArray("unavailable");

							ArrayList<String> resultMails = new ArrayList<String>();

							int size = unavailables.length();
							for (int i = 0; i < size; i++) {
								resultMails.add(unavailables.getString(i));
							}

							map.put("unavailable", resultMails);
						}

						if (json.has("time_conflict")) {
							map.put("time_conflict", json.getInt("time_conflict"));
						}

						// With none of the optional keys present, the callback receives an empty
						// map.
						msg = buildObjectMessage(handler, map);

					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "relay_event:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();
	}

	/**
	 * Removes attenders on the server, then deletes locally the ids the server reports as removed.
	 */
	public static void deleteEventAttender(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://calendar-service.example/api/event/delete_event_attender", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {

						// delete local data
						JSONArray ids = json.getJSONArray("id");
						// The ids to delete come from the reply's id array, not from params, and
						// an empty array deletes nothing. A reply without id throws in
						// getJSONArray and is reported as a network error.
						if (ids != null && ids.length() > 0) {
							int length = ids.length();

							long[] longIds = new long[length];
							for (int i = 0; i < length; i++) {
								longIds[i] = ids.getLong(i);
							}

							AttenderDao.getInstance(context).deleteByIds(longIds);
						}
						msg = buildObjectMessage(handler,
								context.getString(R.string.delete_event_attender_success));

					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "delete_event_attender:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();
	}

	/**
	 * Read-only: returns attender_count to the callback without touching the database.
	 */
	public static void getEventAttenderCount(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://calendar-service.example/api/event/get_event_attender_count", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {

						int count = json.getInt("attender_count");
						msg = buildObjectMessage(handler, count);

					} else {

						msg = buildStringMessage(handler,

						context.getString(R.string.get_attender_count_fail));
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "get_event_attender_count:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();
	}

	/**
	 * Asks the server for suggested free time slots and returns them as a list of start and end
	 * maps.
	 */
	public static void recommendTimes(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.get("http://api.calendar-service.example/event/recommend_times", params);
				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {

					// drop characters at or above U+FDE8 before parsing
					StringBuilder sb = new StringBuilder("");
					// This filtering is applied only to this reply; every other method hands raw
					// straight to the JSON parser.
					char[] array = raw.toCharArray();
					for (char ch : array) {
						if (ch < 0xfde8) {
							sb.append(ch);
						}
					}

					JSONObject json = new JSONObject(sb.toString());

					if (isStatusOk(json)) {

						JSONArray times = json.getJSONArray("advised_time");

						// Each advised_time entry becomes a map with integer start and end, kept
						// in reply order. For example, a single entry with start 9 and end 10
						// yields one map {start=9, end=10}.
						LinkedList<HashMap<String, Integer>> list = new LinkedList<HashMap<String, Integer>>();

						int length = times.length();
						for (int i = 0; i < length; i++) {
							HashMap<String, Integer> map = new HashMap<String, Integer>();
							map.put("start", times.getJSONObject(i).getInt("start"));
							map.put("end", times.getJSONObject(i).getInt("end"));
							list.add(map);

						}

						msg = buildObjectMessage(handler, list);

					} else {

						// A rejected status yields the no-spare-time string rather than the
						// server's error body.
						msg = buildStringMessage(handler,

						context.getString(R.string.no_find_spare_time));
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "get_event_recommend_times:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Posts a chat message. The message from the reply is stored and delivered as the callback
	 * result, and an optional feed object is upserted.
	 */
	public static void sendChatMessage(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.post("http://api.calendar-service.example/event/chat", params);

				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {
						EventMessage eventMessage = JsonUtils.readEntity(json.getJSONObject(
								"message").toString(), EventMessage.class);
						EventMessageDao.getInstance(context).insertMessage(eventMessage);

						// feed is optional, and its absence leaves the feed table untouched.
						if (json.has("feed")) {
							FeedUpdate feedUpdate = JsonUtils.readEntity(json.getJSONObject("feed")
									.toString(), FeedUpdate.class);
							FeedUpdateDao.getInstance(context).insertOrUpdate(feedUpdate);
						}

						msg = buildObjectMessage(handler, eventMessage);
					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "send_chat_message:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();
	}

	/**
	 * Only reports success or failure. Nothing is stored, and the success result is null.
	 */
	public static void checkIn(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.post("http://api.calendar-service.example/event/checkin", params);

				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {
						msg = buildObjectMessage(handler, null);
					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "check_in:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();
	}

	/**
	 * Like checkIn, nothing is stored locally, and success carries a null result.
	 */
	public static void addAccess(final Context context, final ContentValues params,
			ResultCallback callback) {

		final Handler handler = createHandler(context, callback);

		new Thread() {
			@Override
			public void run() {

				addCommonParams(params, context);

				String raw = HttpClient.post("http://api.calendar-service.example/event/add_access", params);

				if (handleTimeout(raw, handler))
					return;

				Message msg;

				try {
					JSONObject json = new JSONObject(raw);

					if (isStatusOk(json)) {
						msg = buildObjectMessage(handler, null);
					} else {
						msg = buildErrorMessage(handler, json);
					}

				} catch (Exception e) {

					msg = buildNetworkErrorMessage(handler);

					e.printStackTrace();
					LogUtils.logInfo(TAG, "add_access:" + e.toString());
				}

				sendMessage(handler, msg);
			}
		}.start();

	}

	/**
	 * Shared by the four list methods to replace stored events with a server reply. With events
	 * present, rows are deleted by the returned ids, then by the from..to range, and the list is
	 * inserted. With no events, only the range is cleared.
	 */
	private static void saveEvents(Context context, int eventsCount, ArrayList<Events> events,
			String from, String to) {
		EventDao eventDao = EventDao.getInstance(context);
		// Callers leave events null when eventsCount is 0, so the else branch covers both an empty
		// reply and a missing list.
		if (eventsCount > 0 && events != null) {
			int size = events.size();
			long[] ids = new long[size];
			for (int i = 0; i < size; i++) {
				ids[i] = events.get(i).getEvent_id();
			}
			// Deleting by id first means an event stored earlier under another range, for example
			// event 42 in a previous week, is replaced rather than left as a second copy.
			eventDao.deleteAll(ids);
			eventDao.deleteAll(from, to);

			// Inserting after both deletes guarantees the range holds exactly the returned events.
			eventDao.insertAll(events);
		} else {
			eventDao.deleteAll(from, to);
		}
	}
}
