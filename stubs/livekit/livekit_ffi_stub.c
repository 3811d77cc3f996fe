/*
 * Stand-in for the LiveKit FFI library (liblivekit_ffi) and the LiveKit media server behind it,
 * neither of which can be had here. A plain stand-in, built as liblivekit_ffi.so and loaded by the
 * group-call child through LIVEKIT_LIB_PATH: it answers each FfiRequest with the FfiResponse the
 * code reads (messages from 001_com/src/main/proto, encoded with protobuf-c) and sends, from its
 * own thread and never from inside a request, the events the child waits for: the connect
 * callback with the room and the local participant, the local track published, the attributes
 * changed as set, the disconnect callback. It carries no media and no remote participant.
 */
#include <pthread.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "ffi.pb-c.h"

#define EXPORT __attribute__((visibility("default")))

typedef void (*ffi_callback)(const uint8_t *data, size_t len);

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static ffi_callback callback;
static pthread_t events_thread;
static bool running;
static uint64_t next_id = 1; /* handles and async ids */

/* Response buffers, owned by their handle until livekit_ffi_drop_handle. */
struct buffer { uint64_t id; uint8_t *data; struct buffer *next; };
static struct buffer *buffers;

/* Events, sent in order by the events thread once due; room events wait for ready_for_room_event. */
struct event { uint8_t *data; size_t len; int64_t due_ms; bool room; struct event *next; };
static struct event *ev_head, *ev_tail;

/* The one room: its handles, the local participant (from the token) and its attributes. */
static uint64_t room_handle, local_handle;
static bool room_ready;
static char identity[256] = "local", name[256] = "", room_name[256] = "";
#define MAX_ATTRS 32
static char *attr_keys[MAX_ATTRS], *attr_values[MAX_ATTRS];
static size_t n_attrs;

static int64_t now_ms(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static uint64_t new_id(void) { return __atomic_fetch_add(&next_id, 1, __ATOMIC_SEQ_CST); }

/* Queues an event, packed now; caller holds mu. */
static void queue_event(Livekit__Proto__FfiEvent *ev, int delay_ms, bool room) {
  struct event *e = calloc(1, sizeof *e);
  e->len = livekit__proto__ffi_event__get_packed_size(ev);
  e->data = malloc(e->len ? e->len : 1);
  livekit__proto__ffi_event__pack(ev, e->data);
  e->due_ms = now_ms() + delay_ms;
  e->room = room;
  if (ev_tail) ev_tail->next = e; else ev_head = e;
  ev_tail = e;
  pthread_cond_broadcast(&cv);
}

static void queue_room_event(Livekit__Proto__RoomEvent *re) {
  Livekit__Proto__FfiEvent ev = LIVEKIT__PROTO__FFI_EVENT__INIT;
  re->has_room_handle = true;
  re->room_handle = room_handle;
  ev.message_case = LIVEKIT__PROTO__FFI_EVENT__MESSAGE_ROOM_EVENT;
  ev.room_event = re;
  queue_event(&ev, 0, true);
}

static void *events_loop(void *arg) {
  (void)arg;
  pthread_mutex_lock(&mu);
  while (running) {
    struct event *e = ev_head;
    if (!e || (e->room && room_handle && !room_ready)) {
      pthread_cond_wait(&cv, &mu);
      continue;
    }
    int64_t wait = e->due_ms - now_ms();
    if (wait > 0) {
      struct timespec ts;
      clock_gettime(CLOCK_REALTIME, &ts);
      ts.tv_sec += wait / 1000;
      ts.tv_nsec += (wait % 1000) * 1000000;
      if (ts.tv_nsec >= 1000000000) { ts.tv_sec++; ts.tv_nsec -= 1000000000; }
      pthread_cond_timedwait(&cv, &mu, &ts);
      continue;
    }
    ev_head = e->next;
    if (!ev_head) ev_tail = NULL;
    /* Room events of a room since disconnected are dropped. */
    if (!(e->room && !room_handle) && callback) {
      pthread_mutex_unlock(&mu);
      callback(e->data, e->len);
      pthread_mutex_lock(&mu);
    }
    free(e->data);
    free(e);
  }
  pthread_mutex_unlock(&mu);
  return NULL;
}

/* Reads "key":"value" from the JSON payload. */
static void json_string(const char *json, const char *key, char *out, size_t n) {
  char pattern[64];
  snprintf(pattern, sizeof pattern, "\"%s\"", key);
  const char *p = strstr(json, pattern);
  if (!p) return;
  p = strchr(p + strlen(pattern), ':');
  if (!p) return;
  while (*++p == ' ') {}
  if (*p != '"') return;
  size_t i = 0;
  for (p++; *p && *p != '"' && i + 1 < n; p++) out[i++] = *p;
  out[i] = 0;
}

/* The identity, name and room of the local participant, from the token's JWT claims
 * (sub, name, video.room) as the media server reads them. */
static void read_token(const char *token) {
  static const char *abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
  const char *start = token ? strchr(token, '.') : NULL;
  const char *end = start ? strchr(start + 1, '.') : NULL;
  if (!end) return;
  size_t len = (size_t)(end - start - 1);
  char *json = calloc(len + 1, 1);
  uint32_t acc = 0;
  int bits = 0;
  size_t n = 0;
  for (const char *p = start + 1; p < end; p++) {
    const char *c = strchr(abc, *p);
    if (!c || !*p) continue;
    acc = (acc << 6) | (uint32_t)(c - abc);
    bits += 6;
    if (bits >= 8) { bits -= 8; json[n++] = (char)((acc >> bits) & 0xff); }
  }
  json_string(json, "sub", identity, sizeof identity);
  json_string(json, "name", name, sizeof name);
  json_string(json, "room", room_name, sizeof room_name);
  free(json);
}

static void clear_attrs(void) {
  for (size_t i = 0; i < n_attrs; i++) { free(attr_keys[i]); free(attr_values[i]); }
  n_attrs = 0;
}

/* Sets one attribute; an empty value removes it, as the media server does. */
static void set_attr(const char *key, const char *value) {
  size_t i = 0;
  while (i < n_attrs && strcmp(attr_keys[i], key) != 0) i++;
  if (i < n_attrs) {
    free(attr_values[i]);
    if (!*value) {
      free(attr_keys[i]);
      n_attrs--;
      attr_keys[i] = attr_keys[n_attrs];
      attr_values[i] = attr_values[n_attrs];
      return;
    }
    attr_values[i] = strdup(value);
  } else if (*value && n_attrs < MAX_ATTRS) {
    attr_keys[n_attrs] = strdup(key);
    attr_values[n_attrs++] = strdup(value);
  }
}

static void track_sid(uint64_t handle, char *out, size_t n) {
  snprintf(out, n, "TR_%llu", (unsigned long long)handle);
}

/* Packs the response into a buffer owned by a new handle. */
static uint64_t answer(Livekit__Proto__FfiResponse *res, const uint8_t **res_ptr, size_t *res_len) {
  struct buffer *b = calloc(1, sizeof *b);
  size_t len = livekit__proto__ffi_response__get_packed_size(res);
  b->data = malloc(len ? len : 1);
  livekit__proto__ffi_response__pack(res, b->data);
  b->id = new_id();
  pthread_mutex_lock(&mu);
  b->next = buffers;
  buffers = b;
  pthread_mutex_unlock(&mu);
  *res_ptr = b->data;
  *res_len = len;
  return b->id;
}

/* The connect callback: the room and the local participant, no one else. */
static void queue_connect_callback(uint64_t async_id) {
  Livekit__Proto__FfiEvent ev = LIVEKIT__PROTO__FFI_EVENT__INIT;
  Livekit__Proto__ConnectCallback cc = LIVEKIT__PROTO__CONNECT_CALLBACK__INIT;
  Livekit__Proto__ConnectCallback__Result result = LIVEKIT__PROTO__CONNECT_CALLBACK__RESULT__INIT;
  Livekit__Proto__OwnedRoom room = LIVEKIT__PROTO__OWNED_ROOM__INIT;
  Livekit__Proto__FfiOwnedHandle rh = LIVEKIT__PROTO__FFI_OWNED_HANDLE__INIT;
  Livekit__Proto__RoomInfo ri = LIVEKIT__PROTO__ROOM_INFO__INIT;
  Livekit__Proto__OwnedParticipant lp = LIVEKIT__PROTO__OWNED_PARTICIPANT__INIT;
  Livekit__Proto__FfiOwnedHandle lh = LIVEKIT__PROTO__FFI_OWNED_HANDLE__INIT;
  Livekit__Proto__ParticipantInfo pi = LIVEKIT__PROTO__PARTICIPANT_INFO__INIT;
  char sid[300];
  rh.id = room_handle;
  ri.sid = "RM_stand-in";
  ri.name = room_name;
  ri.metadata = "";
  room.handle = &rh;
  room.info = &ri;
  lh.id = local_handle;
  snprintf(sid, sizeof sid, "PA_%s", identity);
  pi.sid = sid;
  pi.name = name;
  pi.identity = identity;
  pi.state = LIVEKIT__PROTO__PARTICIPANT_STATE__PARTICIPANT_STATE_ACTIVE;
  pi.metadata = "";
  pi.joined_at = time(NULL);
  lp.handle = &lh;
  lp.info = &pi;
  result.room = &room;
  result.local_participant = &lp;
  cc.has_async_id = true;
  cc.async_id = async_id;
  cc.message_case = LIVEKIT__PROTO__CONNECT_CALLBACK__MESSAGE_RESULT;
  cc.result = &result;
  ev.message_case = LIVEKIT__PROTO__FFI_EVENT__MESSAGE_CONNECT;
  ev.connect = &cc;
  /* Later than the answer, so the client waits for this async id before it comes. */
  queue_event(&ev, 200, false);
}

static void queue_attributes_changed(void) {
  Livekit__Proto__RoomEvent re = LIVEKIT__PROTO__ROOM_EVENT__INIT;
  Livekit__Proto__ParticipantAttributesChanged pac = LIVEKIT__PROTO__PARTICIPANT_ATTRIBUTES_CHANGED__INIT;
  Livekit__Proto__AttributesEntry entries[MAX_ATTRS], *list[MAX_ATTRS];
  for (size_t i = 0; i < n_attrs; i++) {
    livekit__proto__attributes_entry__init(&entries[i]);
    entries[i].key = attr_keys[i];
    entries[i].value = attr_values[i];
    list[i] = &entries[i];
  }
  pac.participant_identity = identity;
  pac.n_attributes = n_attrs;
  pac.attributes = list;
  re.message_case = LIVEKIT__PROTO__ROOM_EVENT__MESSAGE_PARTICIPANT_ATTRIBUTES_CHANGED;
  re.participant_attributes_changed = &pac;
  queue_room_event(&re);
}

EXPORT void livekit_ffi_initialize(ffi_callback cb, bool capture_logs, const char *sdk,
                                   const char *sdk_version) {
  (void)capture_logs; (void)sdk; (void)sdk_version;
  pthread_mutex_lock(&mu);
  callback = cb;
  if (!running) {
    running = true;
    pthread_create(&events_thread, NULL, events_loop, NULL);
  }
  pthread_mutex_unlock(&mu);
}

EXPORT uint64_t livekit_ffi_request(const uint8_t *data, size_t len, const uint8_t **res_ptr,
                                    size_t *res_len) {
  Livekit__Proto__FfiResponse res = LIVEKIT__PROTO__FFI_RESPONSE__INIT;
  Livekit__Proto__FfiRequest *req = livekit__proto__ffi_request__unpack(NULL, len, data);
  if (!req) return answer(&res, res_ptr, res_len);
  Livekit__Proto__FfiOwnedHandle handle = LIVEKIT__PROTO__FFI_OWNED_HANDLE__INIT;
  handle.id = new_id();
  uint64_t id;
  switch (req->message_case) {
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_CONNECT: {
    Livekit__Proto__ConnectResponse r = LIVEKIT__PROTO__CONNECT_RESPONSE__INIT;
    r.has_async_id = true;
    r.async_id = new_id();
    pthread_mutex_lock(&mu);
    room_handle = new_id();
    local_handle = new_id();
    room_ready = false;
    clear_attrs();
    read_token(req->connect->token);
    queue_connect_callback(r.async_id);
    pthread_mutex_unlock(&mu);
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_CONNECT;
    res.connect = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_READY_FOR_ROOM_EVENT: {
    Livekit__Proto__ReadyForRoomEventResponse r = LIVEKIT__PROTO__READY_FOR_ROOM_EVENT_RESPONSE__INIT;
    pthread_mutex_lock(&mu);
    if (req->ready_for_room_event->room_handle == room_handle) room_ready = true;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_READY_FOR_ROOM_EVENT;
    res.ready_for_room_event = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_DISCONNECT: {
    Livekit__Proto__DisconnectResponse r = LIVEKIT__PROTO__DISCONNECT_RESPONSE__INIT;
    Livekit__Proto__DisconnectCallback dc = LIVEKIT__PROTO__DISCONNECT_CALLBACK__INIT;
    Livekit__Proto__FfiEvent ev = LIVEKIT__PROTO__FFI_EVENT__INIT;
    r.has_async_id = dc.has_async_id = true;
    r.async_id = dc.async_id = new_id();
    ev.message_case = LIVEKIT__PROTO__FFI_EVENT__MESSAGE_DISCONNECT;
    ev.disconnect = &dc;
    pthread_mutex_lock(&mu);
    if (req->disconnect->room_handle == room_handle) {
      room_handle = 0;
      room_ready = false;
    }
    queue_event(&ev, 100, false);
    pthread_mutex_unlock(&mu);
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_DISCONNECT;
    res.disconnect = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_PUBLISH_TRACK: {
    Livekit__Proto__PublishTrackResponse r = LIVEKIT__PROTO__PUBLISH_TRACK_RESPONSE__INIT;
    Livekit__Proto__RoomEvent re = LIVEKIT__PROTO__ROOM_EVENT__INIT;
    Livekit__Proto__LocalTrackPublished ltp = LIVEKIT__PROTO__LOCAL_TRACK_PUBLISHED__INIT;
    char sid[32];
    track_sid(req->publish_track->track_handle, sid, sizeof sid);
    ltp.track_sid = sid;
    re.message_case = LIVEKIT__PROTO__ROOM_EVENT__MESSAGE_LOCAL_TRACK_PUBLISHED;
    re.local_track_published = &ltp;
    r.has_async_id = true;
    r.async_id = new_id();
    pthread_mutex_lock(&mu);
    if (req->publish_track->local_participant_handle == local_handle) queue_room_event(&re);
    pthread_mutex_unlock(&mu);
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_PUBLISH_TRACK;
    res.publish_track = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_SET_LOCAL_ATTRIBUTES: {
    Livekit__Proto__SetLocalAttributesRequest *sla = req->set_local_attributes;
    Livekit__Proto__SetLocalAttributesResponse r = LIVEKIT__PROTO__SET_LOCAL_ATTRIBUTES_RESPONSE__INIT;
    r.has_async_id = true;
    r.async_id = new_id();
    pthread_mutex_lock(&mu);
    if (sla->local_participant_handle == local_handle) {
      for (size_t i = 0; i < sla->n_attributes; i++) {
        set_attr(sla->attributes[i]->key ? sla->attributes[i]->key : "",
                 sla->attributes[i]->value ? sla->attributes[i]->value : "");
      }
      queue_attributes_changed();
    }
    pthread_mutex_unlock(&mu);
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_SET_LOCAL_ATTRIBUTES;
    res.set_local_attributes = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_CREATE_AUDIO_TRACK:
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_CREATE_VIDEO_TRACK: {
    bool audio = req->message_case == LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_CREATE_AUDIO_TRACK;
    Livekit__Proto__CreateAudioTrackResponse ra = LIVEKIT__PROTO__CREATE_AUDIO_TRACK_RESPONSE__INIT;
    Livekit__Proto__CreateVideoTrackResponse rv = LIVEKIT__PROTO__CREATE_VIDEO_TRACK_RESPONSE__INIT;
    Livekit__Proto__OwnedTrack track = LIVEKIT__PROTO__OWNED_TRACK__INIT;
    Livekit__Proto__TrackInfo info = LIVEKIT__PROTO__TRACK_INFO__INIT;
    char sid[32];
    track_sid(handle.id, sid, sizeof sid);
    info.sid = sid;
    info.name = audio ? req->create_audio_track->name : req->create_video_track->name;
    info.has_kind = info.has_stream_state = info.has_muted = info.has_remote = true;
    info.kind = audio ? LIVEKIT__PROTO__TRACK_KIND__KIND_AUDIO : LIVEKIT__PROTO__TRACK_KIND__KIND_VIDEO;
    info.stream_state = LIVEKIT__PROTO__STREAM_STATE__STATE_ACTIVE;
    track.handle = &handle;
    track.info = &info;
    if (audio) {
      ra.track = &track;
      res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_CREATE_AUDIO_TRACK;
      res.create_audio_track = &ra;
    } else {
      rv.track = &track;
      res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_CREATE_VIDEO_TRACK;
      res.create_video_track = &rv;
    }
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_LOCAL_TRACK_MUTE: {
    Livekit__Proto__LocalTrackMuteResponse r = LIVEKIT__PROTO__LOCAL_TRACK_MUTE_RESPONSE__INIT;
    r.has_muted = true;
    r.muted = req->local_track_mute->mute;
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_LOCAL_TRACK_MUTE;
    res.local_track_mute = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_NEW_PLATFORM_AUDIO: {
    Livekit__Proto__NewPlatformAudioResponse r = LIVEKIT__PROTO__NEW_PLATFORM_AUDIO_RESPONSE__INIT;
    Livekit__Proto__OwnedPlatformAudio pa = LIVEKIT__PROTO__OWNED_PLATFORM_AUDIO__INIT;
    Livekit__Proto__PlatformAudioInfo info = LIVEKIT__PROTO__PLATFORM_AUDIO_INFO__INIT;
    pa.handle = &handle;
    pa.info = &info;
    r.message_case = LIVEKIT__PROTO__NEW_PLATFORM_AUDIO_RESPONSE__MESSAGE_PLATFORM_AUDIO;
    r.platform_audio = &pa;
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_NEW_PLATFORM_AUDIO;
    res.new_platform_audio = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_NEW_AUDIO_SOURCE: {
    Livekit__Proto__NewAudioSourceResponse r = LIVEKIT__PROTO__NEW_AUDIO_SOURCE_RESPONSE__INIT;
    Livekit__Proto__OwnedAudioSource src = LIVEKIT__PROTO__OWNED_AUDIO_SOURCE__INIT;
    Livekit__Proto__AudioSourceInfo info = LIVEKIT__PROTO__AUDIO_SOURCE_INFO__INIT;
    info.has_type = true;
    info.type = req->new_audio_source->type;
    src.handle = &handle;
    src.info = &info;
    r.source = &src;
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_NEW_AUDIO_SOURCE;
    res.new_audio_source = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_NEW_VIDEO_SOURCE: {
    Livekit__Proto__NewVideoSourceResponse r = LIVEKIT__PROTO__NEW_VIDEO_SOURCE_RESPONSE__INIT;
    Livekit__Proto__OwnedVideoSource src = LIVEKIT__PROTO__OWNED_VIDEO_SOURCE__INIT;
    Livekit__Proto__VideoSourceInfo info = LIVEKIT__PROTO__VIDEO_SOURCE_INFO__INIT;
    info.has_type = true;
    src.handle = &handle;
    src.info = &info;
    r.source = &src;
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_NEW_VIDEO_SOURCE;
    res.new_video_source = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_NEW_AUDIO_STREAM: {
    Livekit__Proto__NewAudioStreamResponse r = LIVEKIT__PROTO__NEW_AUDIO_STREAM_RESPONSE__INIT;
    Livekit__Proto__OwnedAudioStream st = LIVEKIT__PROTO__OWNED_AUDIO_STREAM__INIT;
    Livekit__Proto__AudioStreamInfo info = LIVEKIT__PROTO__AUDIO_STREAM_INFO__INIT;
    info.has_type = true;
    st.handle = &handle;
    st.info = &info;
    r.stream = &st;
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_NEW_AUDIO_STREAM;
    res.new_audio_stream = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_NEW_VIDEO_STREAM: {
    Livekit__Proto__NewVideoStreamResponse r = LIVEKIT__PROTO__NEW_VIDEO_STREAM_RESPONSE__INIT;
    Livekit__Proto__OwnedVideoStream st = LIVEKIT__PROTO__OWNED_VIDEO_STREAM__INIT;
    Livekit__Proto__VideoStreamInfo info = LIVEKIT__PROTO__VIDEO_STREAM_INFO__INIT;
    info.has_type = true;
    st.handle = &handle;
    st.info = &info;
    r.stream = &st;
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_NEW_VIDEO_STREAM;
    res.new_video_stream = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_CAPTURE_AUDIO_FRAME: {
    /* No media: the frame is not read. */
    Livekit__Proto__CaptureAudioFrameResponse r = LIVEKIT__PROTO__CAPTURE_AUDIO_FRAME_RESPONSE__INIT;
    r.has_async_id = true;
    r.async_id = new_id();
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_CAPTURE_AUDIO_FRAME;
    res.capture_audio_frame = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_CAPTURE_VIDEO_FRAME: {
    Livekit__Proto__CaptureVideoFrameResponse r = LIVEKIT__PROTO__CAPTURE_VIDEO_FRAME_RESPONSE__INIT;
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_CAPTURE_VIDEO_FRAME;
    res.capture_video_frame = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  case LIVEKIT__PROTO__FFI_REQUEST__MESSAGE_E2EE: {
    Livekit__Proto__E2eeResponse r = LIVEKIT__PROTO__E2EE_RESPONSE__INIT;
    Livekit__Proto__SetSharedKeyResponse sk = LIVEKIT__PROTO__SET_SHARED_KEY_RESPONSE__INIT;
    if (req->e2ee->message_case == LIVEKIT__PROTO__E2EE_REQUEST__MESSAGE_SET_SHARED_KEY) {
      r.message_case = LIVEKIT__PROTO__E2EE_RESPONSE__MESSAGE_SET_SHARED_KEY;
      r.set_shared_key = &sk;
    }
    res.message_case = LIVEKIT__PROTO__FFI_RESPONSE__MESSAGE_E2EE;
    res.e2ee = &r;
    id = answer(&res, res_ptr, res_len);
    break;
  }
  default:
    id = answer(&res, res_ptr, res_len);
  }
  livekit__proto__ffi_request__free_unpacked(req, NULL);
  return id;
}

EXPORT bool livekit_ffi_drop_handle(uint64_t handle) {
  pthread_mutex_lock(&mu);
  for (struct buffer **b = &buffers; *b; b = &(*b)->next) {
    if ((*b)->id == handle) {
      struct buffer *gone = *b;
      *b = gone->next;
      free(gone->data);
      free(gone);
      break;
    }
  }
  pthread_mutex_unlock(&mu);
  return true;
}

EXPORT void livekit_ffi_dispose(void) {
  pthread_mutex_lock(&mu);
  bool was_running = running;
  running = false;
  pthread_cond_broadcast(&cv);
  pthread_mutex_unlock(&mu);
  if (was_running) pthread_join(events_thread, NULL);
  pthread_mutex_lock(&mu);
  while (ev_head) {
    struct event *e = ev_head;
    ev_head = e->next;
    free(e->data);
    free(e);
  }
  ev_tail = NULL;
  callback = NULL;
  pthread_mutex_unlock(&mu);
}
