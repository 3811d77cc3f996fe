/*
 * Stand-in for the LiveKit FFI library (liblivekit_ffi) and the LiveKit media server behind it,
 * neither of which can be had here. A plain stand-in, built as liblivekit_ffi.so and loaded by the
 * group-call child through LIVEKIT_LIB_PATH: it answers each FfiRequest with the FfiResponse the
 * code reads (messages from src/main/proto, encoded with protobuf-c) and sends, from its
 * own thread and never from inside a request, the events the child waits for: the connect
 * callback with the room, the local participant and those already in, the local track published,
 * the disconnect callback, and the room's changes.
 *
 * The media server's room is a folder shared by the group-call children on this machine:
 * $TMPDIR (else /tmp)/livekit-stand-in/<room name, the token's video.room>/ holds one file per
 * participant, "p.<identity>" (identity, name and pid on a line each, then key=value lines, its
 * attributes), and "metadata" (the room's metadata). Writers hold an fcntl lock on its "lock" file
 * and replace a file by a temp file and rename, so readers never see half a file; the server
 * stand-in (stubs/server, SharedRoom.kt) writes the same files for its moderation. The events
 * thread reads the folder again every POLL_MS and sends what changed as room events: participants
 * connected or disconnected (one whose process is gone counts as left and its file is removed),
 * attributes changed (the local participant's too, which set_local_attributes only writes), the
 * microphone unpublished when the local participant is cut (omniia.coupe = "1"), the metadata
 * changed. It carries no media: no audio or video flows between the children.
 */
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <signal.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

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

#define MAX_ATTRS 32
struct attrs { size_t n; char *keys[MAX_ATTRS], *values[MAX_ATTRS]; };

/* A participant as its file in the room folder has it; handle is ours for a remote one. */
struct peer { char identity[256], name[256]; int pid; struct attrs attrs; uint64_t handle; bool seen; };
#define MAX_PEERS 64
#define POLL_MS 150

/* The one room: its handles and folder, the local participant (from the token), and what was
 * last seen of the room: the local attributes, the others and the metadata. */
static uint64_t room_handle, local_handle;
static bool room_ready;
static char identity[256] = "local", name[256] = "", room_name[256] = "", room_dir[PATH_MAX];
static struct attrs local_attrs;
static struct peer peers[MAX_PEERS];
static size_t n_peers;
static char metadata[4096];
static char mic_sid[32]; /* the published microphone track, withdrawn when the local one is cut */
static int64_t next_poll_ms;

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

static void poll_room(bool quiet);

/* Sends the events in order once due and, while in a room, reads the room again every POLL_MS. */
static void *events_loop(void *arg) {
  (void)arg;
  pthread_mutex_lock(&mu);
  while (running) {
    int64_t now = now_ms();
    if (room_handle && now >= next_poll_ms) {
      poll_room(false);
      next_poll_ms = now + POLL_MS;
    }
    struct event *e = ev_head;
    bool held = e && e->room && room_handle && !room_ready;
    int64_t until = e && !held ? e->due_ms : INT64_MAX;
    if (room_handle && next_poll_ms < until) until = next_poll_ms;
    if (until == INT64_MAX) {
      pthread_cond_wait(&cv, &mu);
      continue;
    }
    int64_t wait = until - now;
    if (wait > 0) {
      struct timespec ts;
      clock_gettime(CLOCK_REALTIME, &ts);
      ts.tv_sec += wait / 1000;
      ts.tv_nsec += (wait % 1000) * 1000000;
      if (ts.tv_nsec >= 1000000000) { ts.tv_sec++; ts.tv_nsec -= 1000000000; }
      pthread_cond_timedwait(&cv, &mu, &ts);
      continue;
    }
    if (!e || held || e->due_ms > now_ms()) continue;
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

static void clear_attrs(struct attrs *a) {
  for (size_t i = 0; i < a->n; i++) { free(a->keys[i]); free(a->values[i]); }
  a->n = 0;
}

static const char *get_attr(const struct attrs *a, const char *key) {
  for (size_t i = 0; i < a->n; i++) if (strcmp(a->keys[i], key) == 0) return a->values[i];
  return "";
}

/* Sets one attribute; an empty value removes it, as the media server does. */
static void set_attr(struct attrs *a, const char *key, const char *value) {
  size_t i = 0;
  while (i < a->n && strcmp(a->keys[i], key) != 0) i++;
  if (i < a->n) {
    free(a->values[i]);
    if (!*value) {
      free(a->keys[i]);
      a->n--;
      a->keys[i] = a->keys[a->n];
      a->values[i] = a->values[a->n];
      return;
    }
    a->values[i] = strdup(value);
  } else if (*value && a->n < MAX_ATTRS) {
    a->keys[a->n] = strdup(key);
    a->values[a->n++] = strdup(value);
  }
}

static bool same_attrs(const struct attrs *a, const struct attrs *b) {
  if (a->n != b->n) return false;
  for (size_t i = 0; i < a->n; i++) {
    size_t j = 0;
    while (j < b->n && strcmp(a->keys[i], b->keys[j]) != 0) j++;
    if (j == b->n || strcmp(a->values[i], b->values[j]) != 0) return false;
  }
  return true;
}

/* Moves b's attributes into a, leaving b empty. */
static void move_attrs(struct attrs *a, struct attrs *b) {
  clear_attrs(a);
  *a = *b;
  b->n = 0;
}

/* Takes the room's lock (fcntl, as Java's FileChannel.lock() on Linux); unlock_room drops it. */
static int lock_room(void) {
  char path[PATH_MAX + 8];
  snprintf(path, sizeof path, "%s/lock", room_dir);
  int fd = open(path, O_RDWR | O_CREAT, 0644);
  struct flock fl = { .l_type = F_WRLCK, .l_whence = SEEK_SET };
  if (fd >= 0) fcntl(fd, F_SETLKW, &fl);
  return fd;
}

static void unlock_room(int fd) {
  if (fd >= 0) close(fd);
}

static void peer_path(const char *ident, char *out, size_t n) {
  snprintf(out, n, "%s/p.%s", room_dir, ident);
}

/* Reads a participant file: identity, name and pid on a line each, then key=value lines. */
static bool read_peer(const char *path, struct peer *p) {
  FILE *f = fopen(path, "r");
  if (!f) return false;
  char line[4096];
  int i = 0;
  for (; fgets(line, sizeof line, f); i++) {
    line[strcspn(line, "\n")] = 0;
    char *eq = strchr(line, '=');
    if (i == 0) snprintf(p->identity, sizeof p->identity, "%.255s", line);
    else if (i == 1) snprintf(p->name, sizeof p->name, "%.255s", line);
    else if (i == 2) p->pid = atoi(line);
    else if (eq) { *eq = 0; set_attr(&p->attrs, line, eq + 1); }
  }
  fclose(f);
  return i >= 3;
}

/* Replaces a participant file by a temp file and rename; caller holds the room's lock. */
static void write_peer(const struct peer *p) {
  char tmp[PATH_MAX + 32], path[PATH_MAX + 300];
  snprintf(tmp, sizeof tmp, "%s/tmp.%d", room_dir, (int)getpid());
  peer_path(p->identity, path, sizeof path);
  FILE *f = fopen(tmp, "w");
  if (!f) return;
  fprintf(f, "%s\n%s\n%d\n", p->identity, p->name, p->pid);
  for (size_t i = 0; i < p->attrs.n; i++) fprintf(f, "%s=%s\n", p->attrs.keys[i], p->attrs.values[i]);
  fclose(f);
  rename(tmp, path);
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

/* A participant as the media server describes it, with every field Participant.java requires. */
struct owned {
  Livekit__Proto__OwnedParticipant op;
  Livekit__Proto__FfiOwnedHandle handle;
  Livekit__Proto__ParticipantInfo info;
  Livekit__Proto__ParticipantInfo__AttributesEntry entries[MAX_ATTRS], *list[MAX_ATTRS];
  char sid[300];
};

static void fill_owned(struct owned *o, uint64_t handle, char *ident, char *nm, const struct attrs *a) {
  livekit__proto__owned_participant__init(&o->op);
  livekit__proto__ffi_owned_handle__init(&o->handle);
  livekit__proto__participant_info__init(&o->info);
  for (size_t i = 0; i < a->n; i++) {
    livekit__proto__participant_info__attributes_entry__init(&o->entries[i]);
    o->entries[i].key = a->keys[i];
    o->entries[i].value = a->values[i];
    o->list[i] = &o->entries[i];
  }
  snprintf(o->sid, sizeof o->sid, "PA_%s", ident);
  o->handle.id = handle;
  o->info.sid = o->sid;
  o->info.name = nm;
  o->info.identity = ident;
  o->info.state = LIVEKIT__PROTO__PARTICIPANT_STATE__PARTICIPANT_STATE_ACTIVE;
  o->info.metadata = "";
  o->info.n_attributes = a->n;
  o->info.attributes = o->list;
  o->info.kind = LIVEKIT__PROTO__PARTICIPANT_KIND__PARTICIPANT_KIND_STANDARD;
  o->info.disconnect_reason = LIVEKIT__PROTO__DISCONNECT_REASON__UNKNOWN_REASON;
  o->info.joined_at = time(NULL);
  o->op.handle = &o->handle;
  o->op.info = &o->info;
}

/* The connect callback: the room with its metadata, the local participant and the others in. */
static void queue_connect_callback(uint64_t async_id) {
  Livekit__Proto__FfiEvent ev = LIVEKIT__PROTO__FFI_EVENT__INIT;
  Livekit__Proto__ConnectCallback cc = LIVEKIT__PROTO__CONNECT_CALLBACK__INIT;
  Livekit__Proto__ConnectCallback__Result result = LIVEKIT__PROTO__CONNECT_CALLBACK__RESULT__INIT;
  Livekit__Proto__OwnedRoom room = LIVEKIT__PROTO__OWNED_ROOM__INIT;
  Livekit__Proto__FfiOwnedHandle rh = LIVEKIT__PROTO__FFI_OWNED_HANDLE__INIT;
  Livekit__Proto__RoomInfo ri = LIVEKIT__PROTO__ROOM_INFO__INIT;
  Livekit__Proto__ConnectCallback__ParticipantWithTracks with[MAX_PEERS], *list[MAX_PEERS];
  struct owned local, *others = calloc(n_peers + 1, sizeof *others);
  rh.id = room_handle;
  ri.sid = "RM_stand-in";
  ri.name = room_name;
  ri.metadata = metadata;
  room.handle = &rh;
  room.info = &ri;
  fill_owned(&local, local_handle, identity, name, &local_attrs);
  for (size_t i = 0; i < n_peers; i++) {
    fill_owned(&others[i], peers[i].handle, peers[i].identity, peers[i].name, &peers[i].attrs);
    livekit__proto__connect_callback__participant_with_tracks__init(&with[i]);
    with[i].participant = &others[i].op;
    list[i] = &with[i];
  }
  result.room = &room;
  result.local_participant = &local.op;
  result.n_participants = n_peers;
  result.participants = list;
  cc.has_async_id = true;
  cc.async_id = async_id;
  cc.message_case = LIVEKIT__PROTO__CONNECT_CALLBACK__MESSAGE_RESULT;
  cc.result = &result;
  ev.message_case = LIVEKIT__PROTO__FFI_EVENT__MESSAGE_CONNECT;
  ev.connect = &cc;
  /* Later than the answer, so the client waits for this async id before it comes. */
  queue_event(&ev, 200, false);
  free(others);
}

static void queue_attributes_changed(char *ident, const struct attrs *a) {
  Livekit__Proto__RoomEvent re = LIVEKIT__PROTO__ROOM_EVENT__INIT;
  Livekit__Proto__ParticipantAttributesChanged pac = LIVEKIT__PROTO__PARTICIPANT_ATTRIBUTES_CHANGED__INIT;
  Livekit__Proto__AttributesEntry entries[MAX_ATTRS], *list[MAX_ATTRS];
  for (size_t i = 0; i < a->n; i++) {
    livekit__proto__attributes_entry__init(&entries[i]);
    entries[i].key = a->keys[i];
    entries[i].value = a->values[i];
    list[i] = &entries[i];
  }
  pac.participant_identity = ident;
  pac.n_attributes = a->n;
  pac.attributes = list;
  re.message_case = LIVEKIT__PROTO__ROOM_EVENT__MESSAGE_PARTICIPANT_ATTRIBUTES_CHANGED;
  re.participant_attributes_changed = &pac;
  queue_room_event(&re);
}

static void queue_participant_connected(struct peer *p) {
  Livekit__Proto__RoomEvent re = LIVEKIT__PROTO__ROOM_EVENT__INIT;
  Livekit__Proto__ParticipantConnected pc = LIVEKIT__PROTO__PARTICIPANT_CONNECTED__INIT;
  struct owned o;
  fill_owned(&o, p->handle, p->identity, p->name, &p->attrs);
  pc.info = &o.op;
  re.message_case = LIVEKIT__PROTO__ROOM_EVENT__MESSAGE_PARTICIPANT_CONNECTED;
  re.participant_connected = &pc;
  queue_room_event(&re);
}

static void queue_participant_disconnected(char *ident) {
  Livekit__Proto__RoomEvent re = LIVEKIT__PROTO__ROOM_EVENT__INIT;
  Livekit__Proto__ParticipantDisconnected pd = LIVEKIT__PROTO__PARTICIPANT_DISCONNECTED__INIT;
  pd.participant_identity = ident;
  pd.has_disconnect_reason = true;
  pd.disconnect_reason = LIVEKIT__PROTO__DISCONNECT_REASON__CLIENT_INITIATED;
  re.message_case = LIVEKIT__PROTO__ROOM_EVENT__MESSAGE_PARTICIPANT_DISCONNECTED;
  re.participant_disconnected = &pd;
  queue_room_event(&re);
}

/* The local participant's attributes as its file now has them; a cut withdraws the microphone. */
static void local_attrs_read(struct attrs *now) {
  if (same_attrs(&local_attrs, now)) return;
  bool was_cut = strcmp(get_attr(&local_attrs, "omniia.coupe"), "1") == 0;
  move_attrs(&local_attrs, now);
  queue_attributes_changed(identity, &local_attrs);
  if (!was_cut && strcmp(get_attr(&local_attrs, "omniia.coupe"), "1") == 0 && mic_sid[0]) {
    Livekit__Proto__RoomEvent re = LIVEKIT__PROTO__ROOM_EVENT__INIT;
    Livekit__Proto__LocalTrackUnpublished ltu = LIVEKIT__PROTO__LOCAL_TRACK_UNPUBLISHED__INIT;
    ltu.publication_sid = mic_sid;
    re.message_case = LIVEKIT__PROTO__ROOM_EVENT__MESSAGE_LOCAL_TRACK_UNPUBLISHED;
    re.local_track_unpublished = &ltu;
    queue_room_event(&re);
    mic_sid[0] = 0;
  }
}

/* Removes a participant's file if it is still that of process pid (not since replaced). */
static void remove_gone(const char *path, int pid) {
  struct peer again = {0};
  int fd = lock_room();
  if (read_peer(path, &again) && again.pid == pid) unlink(path);
  unlock_room(fd);
  clear_attrs(&again.attrs);
}

/* Reads the room folder again and, unless quiet (the snapshot the connect callback lists),
 * queues what changed since the last read; caller holds mu. */
static void poll_room(bool quiet) {
  for (size_t i = 0; i < n_peers; i++) peers[i].seen = false;
  DIR *dir = opendir(room_dir);
  struct dirent *de;
  while (dir && (de = readdir(dir))) {
    char path[PATH_MAX + 300];
    struct peer p = {0};
    if (strncmp(de->d_name, "p.", 2) != 0) continue;
    snprintf(path, sizeof path, "%s/%s", room_dir, de->d_name);
    if (!read_peer(path, &p)) {
      clear_attrs(&p.attrs);
      continue;
    }
    if (kill(p.pid, 0) != 0 && errno == ESRCH) {
      remove_gone(path, p.pid);
    } else if (strcmp(p.identity, identity) == 0) {
      if (p.pid == (int)getpid()) local_attrs_read(&p.attrs);
    } else {
      size_t i = 0;
      while (i < n_peers && strcmp(peers[i].identity, p.identity) != 0) i++;
      if (i == n_peers && n_peers < MAX_PEERS) {
        p.handle = new_id();
        peers[n_peers++] = p;
        p.attrs.n = 0;
        if (!quiet) queue_participant_connected(&peers[i]);
      } else if (i < n_peers && !same_attrs(&peers[i].attrs, &p.attrs)) {
        move_attrs(&peers[i].attrs, &p.attrs);
        if (!quiet) queue_attributes_changed(peers[i].identity, &peers[i].attrs);
      }
      if (i < n_peers) peers[i].seen = true;
    }
    clear_attrs(&p.attrs);
  }
  if (dir) closedir(dir);
  for (size_t i = 0; i < n_peers;) {
    if (peers[i].seen) { i++; continue; }
    if (!quiet) queue_participant_disconnected(peers[i].identity);
    clear_attrs(&peers[i].attrs);
    peers[i] = peers[--n_peers];
  }
  char now[sizeof metadata] = "", path[PATH_MAX + 16];
  snprintf(path, sizeof path, "%s/metadata", room_dir);
  FILE *f = fopen(path, "r");
  if (f) {
    now[fread(now, 1, sizeof now - 1, f)] = 0;
    fclose(f);
  }
  if (strcmp(now, metadata) == 0) return;
  memcpy(metadata, now, sizeof now);
  if (quiet) return;
  Livekit__Proto__RoomEvent re = LIVEKIT__PROTO__ROOM_EVENT__INIT;
  Livekit__Proto__RoomMetadataChanged rmc = LIVEKIT__PROTO__ROOM_METADATA_CHANGED__INIT;
  rmc.metadata = metadata;
  re.message_case = LIVEKIT__PROTO__ROOM_EVENT__MESSAGE_ROOM_METADATA_CHANGED;
  re.room_metadata_changed = &rmc;
  queue_room_event(&re);
}

/* Joins the room named by the token: the folder made, the local participant's file written,
 * the room read as it stands; caller holds mu. */
static void join_room(void) {
  const char *tmp = getenv("TMPDIR");
  struct peer me = {0};
  snprintf(room_dir, sizeof room_dir, "%s/livekit-stand-in", tmp && *tmp ? tmp : "/tmp");
  mkdir(room_dir, 0755);
  snprintf(room_dir + strlen(room_dir), sizeof room_dir - strlen(room_dir), "/%s", room_name);
  mkdir(room_dir, 0755);
  snprintf(me.identity, sizeof me.identity, "%s", identity);
  snprintf(me.name, sizeof me.name, "%s", name);
  me.pid = (int)getpid();
  int fd = lock_room();
  write_peer(&me);
  unlock_room(fd);
  clear_attrs(&local_attrs);
  for (size_t i = 0; i < n_peers; i++) clear_attrs(&peers[i].attrs);
  n_peers = 0;
  metadata[0] = 0;
  mic_sid[0] = 0;
  poll_room(true);
  next_poll_ms = now_ms() + POLL_MS;
}

/* Leaves the room: the local participant's file removed (if still its own). */
static void leave_room(void) {
  char path[PATH_MAX + 300];
  peer_path(identity, path, sizeof path);
  remove_gone(path, (int)getpid());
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
    read_token(req->connect->token);
    join_room();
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
      leave_room();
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
    if (req->publish_track->local_participant_handle == local_handle) {
      Livekit__Proto__TrackPublishOptions *o = req->publish_track->options;
      if (o && o->has_source && o->source == LIVEKIT__PROTO__TRACK_SOURCE__SOURCE_MICROPHONE) {
        snprintf(mic_sid, sizeof mic_sid, "%s", sid);
      }
      queue_room_event(&re);
    }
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
    if (room_handle && sla->local_participant_handle == local_handle) {
      /* Written to the room only: the next read of the room sends the change, once. */
      char path[PATH_MAX + 300];
      struct peer me = {0};
      peer_path(identity, path, sizeof path);
      int fd = lock_room();
      if (read_peer(path, &me) && me.pid == (int)getpid()) {
        for (size_t i = 0; i < sla->n_attributes; i++) {
          set_attr(&me.attrs, sla->attributes[i]->key ? sla->attributes[i]->key : "",
                   sla->attributes[i]->value ? sla->attributes[i]->value : "");
        }
        write_peer(&me);
      }
      unlock_room(fd);
      clear_attrs(&me.attrs);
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
