// STAND-IN for the game's app server (not the real backend): a small in-memory Node server that
// speaks the protocol the app's code reads, for tests and local runs.
//   node server.js [address]        address to bind, default 127.0.0.1 (tests pass the address
//                                   www.app-server.example resolves to in stubs/hosts)
//   :443  /apps/index.php   app backend (JSONParser: GET, all params in the query string)
//   :3000 /                 node API (SocketHandler.sendRequest: ?action=..&token=..)
//   :8900 socket.io 4       events pushed to the sockets of a token (room per token)
// All three speak https only, with stand-in-key.pem / stand-in-cert.pem: a self-signed certificate
// for www.app-server.example and www.game-backend.example, made once with openssl for the stand-in
// (no real certificate). stand-in-trust.p12 (password stand-in) holds it for the tests' JVM (pom.xml).
// env LATEST_VERSION_CODE: version code answered to get_version (default 72).
// State lives in memory only: one token per device, profiles, statuses, pairs, learned rows.
const https = require('https');
const fs = require('fs');
const crypto = require('crypto');
const { Server } = require('socket.io');

const HOST = process.argv[2] || '127.0.0.1';
const LATEST = +(process.env.LATEST_VERSION_CODE || 72);
const TLS = { key: fs.readFileSync(__dirname + '/stand-in-key.pem'), cert: fs.readFileSync(__dirname + '/stand-in-cert.pem') };
const users = new Map();    // token -> user
const devices = new Map();  // device id -> token
const learned = new Map();  // "board,move" -> Map(token -> myscore); board kept as text (64-bit)
const stats = [];
let nextUid = 1;

function newUser(token, device) {
  const uid = nextUid++;
  const u = { uid, token: token || crypto.randomBytes(8).toString('hex'), device, uname: 'Guest' + uid,
    country: 'US', email: '', pass: '', aboutyou: '', aboutapp: '', photoid: 0, photodata: '',
    status: 0, op: null, lastOp: null, serial: 0, lastSeen: Date.now() };
  users.set(u.token, u);
  if (device !== undefined) devices.set(device, u.token);
  return u;
}
const byDevice = (d) => users.get(devices.get(d || '')) || newUser(null, d || '');
const online = (u) => !!u && (io.sockets.adapter.rooms.get(u.token)?.size || 0) > 0;
const emit = (u, ev, ...args) => io.to(u.token).emit(ev, ...args);
const profile = (u) => ({ token: u.token, uid: u.uid, uname: u.uname, photoid: u.photoid, photodata: u.photodata,
  aboutyou: u.aboutyou, aboutapp: u.aboutapp, country: u.country });

function pair(a, b, serialA, serialB) { unpair(a); unpair(b); a.op = a.lastOp = b; b.op = b.lastOp = a; a.serial = serialA; b.serial = serialB; }
function unpair(u) { if (u.op && u.op.op === u) u.op.op = null; u.op = null; }
const paired = (u) => u.op && u.op.op === u ? u.op : null;
function leave(u) { // the opponent of u is told that u left the game
  const op = paired(u);
  if (op) { emit(op, 'opponent_left_game'); op.status = Math.min(op.status, 2); }
  unpair(u);
}

// ---- :443 /apps/index.php
function learnAnswer(me, data) {
  for (const row of (data || '').split(';')) {
    const [board, move, score] = row.split(',');
    if (!/^-?\d{1,20}$/.test(board || '') || !/^[0-9A-Za-z]{2,3}$/.test(move || '') || !/^\d+$/.test(score || '')) continue;
    const k = board + ',' + move;
    if (!learned.has(k)) learned.set(k, new Map());
    learned.get(k).set(me.token, +score); // a device uploads its own running count: replace, not add
  }
  const values = [];
  for (const [k, scores] of learned) {
    const [board, move] = k.split(',');
    let score = 0, mine = 0;
    for (const [t, s] of scores) t === me.token ? (mine = s) : (score += s);
    values.push(`(${board},'${move}',${score},${mine})`);
  }
  const sql = [];
  for (let i = 0; i < values.length; i += 200)
    sql.push('INSERT INTO learn (board, move, score, myscore) VALUES ' + values.slice(i, i + 200).join(',') + ';');
  return { data: sql };
}

function indexPhp(q) {
  if (q.action === 'init_shologuti') {
    const u = byDevice(q.device);
    return { nodeurl: '', uid: u.uid, token: u.token, name: u.uname, country: u.country, email: u.email,
      about_you: u.aboutyou, about_app: u.aboutapp, min_wait_time: 10, max_wait_time: 20 };
  }
  const me = ['update_profile', 'update_by_my_data'].includes(q.action) ? byDevice(q.device)
    : users.get(devices.get(q.device || ''));
  let info;
  switch (q.action) {
    case 'update_profile':
      Object.assign(me, { uname: q.user_name || me.uname, pass: q.pass || '', email: q.email || '',
        photoid: +q.photo_id || 0, aboutyou: q.about_you || '', aboutapp: q.about_app || '',
        photodata: q.photo_data || '', country: q.country || me.country });
      info = profile(me); break;
    case 'update_game_stats':
      stats.push({ token: q.token, optoken: q.optoken, wait_time: +q.wait_time || 0, match_type: q.match_type });
      info = { matches: stats.length }; break;
    case 'update_by_my_data': info = learnAnswer(me, q.data); break;
    case 'get_profiles': info = { profiles: [...users.values()].filter((u) => u !== me).map(profile) }; break;
    case 'get_version': info = { version_code: LATEST }; break;
    default: return { success: 0, info: { error: 'unknown action ' + q.action } };
  }
  return { success: 1, info };
}

// ---- :3000 node API
function nodeApi(q) {
  const me = users.get(q.token || '');
  if (!me) return { success: 0, info: { error: 'unknown token' } };
  const to = users.get(q.to_token || '');
  const gone = { status: 2, serial: 0 };
  switch (q.action) {
    case 'update_status': {
      const s = +q.status;
      if (s === 3) { // auto-match: pair with another waiting player, else wait
        me.status = 3; unpair(me);
        const w = [...users.values()].find((u) => u !== me && u.status === 3 && !paired(u) && online(u));
        if (!w) return { success: 1, info: { status: 3, serial: 0 } };
        pair(me, w, 1, 2); me.status = w.status = 4; // the waiting side presses "Start Game", plays as 2
        emit(w, 'request_received', me.token, 4, me.serial, me.uname, me.country, me.photoid);
        return { success: 1, info: { status: 4, token: w.token, serial: w.serial, name: w.uname, country: w.country, photoid: w.photoid } };
      }
      if (s === 4) { // start the paired game
        const op = paired(me);
        if (!op || !online(op) || op.status !== 4) { unpair(me); me.status = 2; return { success: 1, info: gone }; }
        me.status = op.status = 5;
        emit(op, 'game_started', 5, me.serial);
        return { success: 1, info: { status: 5, serial: op.serial } };
      }
      me.status = s;
      if (s > 0) unpair(me); // 0 comes right before a socket disconnect, which tells the opponent
      return { success: 1, info: s === 2 ? gone : { status: s, serial: 0 } };
    }
    case 'get_players_status':
      return { success: 1, info: [...users.values()].filter((u) => u !== me).map((u) => [u.token, online(u) ? u.status : 0]) };
    case 'send_chat':
      if (!to) return { success: 0, info: { error: 'unknown to_token' } };
      emit(to, 'chat_received', me.token, q.msg || '', me.photoid);
      return { success: 1, info: { sent: online(to) ? 1 : 0 } };
    case 'send_invitation':
      if (!online(to) || to.status === 5) return { success: 1, info: gone };
      pair(me, to, 1, 2); me.status = to.status = 4; // the inviter plays as 1
      emit(to, 'invitation_received', me.token, 4, me.serial, me.uname, me.country, me.photoid);
      return { success: 1, info: { status: 4, serial: to.serial } };
    case 'decline_invitation':
      if (to && paired(to) === me) { unpair(me); to.status = 2; emit(to, 'invitation_declined'); }
      me.status = 2;
      return { success: 1, info: gone };
    case 'invitation_accepted':
      if (!to || paired(me) !== to || !online(to)) { unpair(me); me.status = 2; return { success: 1, info: gone }; }
      me.status = to.status = 5;
      emit(to, 'invited_game_started', me.token, 5, me.serial, me.uname, me.country, me.photoid);
      return { success: 1, info: { status: 5, serial: to.serial } };
    case 'move_taken': {
      const op = paired(me);
      if (!op) return { success: 1, info: gone };
      emit(op, 'move_taken', 5, q.move || '', q.board || '');
      return { success: 1, info: { status: 5, serial: op.serial } };
    }
    case 'left_game':
      leave(me); me.status = 2;
      return { success: 1, info: gone };
    case 'opponent_lastseen': {
      const op = me.lastOp; // the latest opponent, also after it left
      const mins = !op ? 9999 : online(op) ? 0 : (Date.now() - op.lastSeen) / 60000;
      return { success: 1, info: { last_seen: mins } };
    }
  }
  return { success: 0, info: { error: 'unknown action ' + q.action } };
}

function serve(port, handler, path) {
  https.createServer(TLS, (req, res) => {
    const url = new URL(req.url, 'http://x');
    let body;
    try {
      body = path && url.pathname !== path ? { success: 0, info: { error: 'not found' } }
        : handler(Object.fromEntries(url.searchParams));
    } catch (e) { body = { success: 0, info: { error: String(e) } }; }
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body)); // UTF-8
  }).listen(port, HOST);
}

const sioServer = https.createServer(TLS);
const io = new Server(sioServer);
sioServer.listen(8900, HOST);
io.on('connection', (socket) => {
  const { token, name, country, photoid } = socket.handshake.query;
  if (!token || token === 'null') return socket.disconnect(true);
  const u = users.get(token) || newUser(token);
  if (name && name !== 'null') u.uname = name;
  if (country && country !== 'null') u.country = country;
  if (photoid !== undefined && !isNaN(+photoid)) u.photoid = +photoid;
  if (u.status === 0) u.status = 1;
  socket.join(u.token);
  socket.on('disconnect', () => {
    if (online(u)) return;
    u.lastSeen = Date.now(); u.status = 0;
    leave(u);
  });
});
serve(443, indexPhp, '/apps/index.php');
serve(3000, nodeApi);
console.log(`server stand-in on ${HOST} (https): :443 /apps/index.php, :3000 node API, :8900 socket.io`);
