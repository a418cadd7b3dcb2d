// Stand-in for the app's server, used for tests and the start run.
// REST on plain Node http plus socket.io on the same server; all state lives in memory.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT) || 3000;
const PRIMARY_INVITE_QUOTA = 3;

const users = new Map();     // id -> {id, username, email, salt, hash, inviteQuota}
const tokens = new Map();    // token -> user id
const devices = new Map();   // server id -> {id, deviceId, name, online, bleMac, gpioConfig, lastSeen, status}
const bindings = [];         // {userId, devId, isPrimary}
const userSockets = new Map(); // user id -> Set of sockets

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}

const hashPassword = (password, salt) => crypto.scryptSync(password, salt, 32).toString('hex');
const binding = (userId, devId) => bindings.find((b) => b.userId === userId && b.devId === devId);
const bindingsOf = (devId) => bindings.filter((b) => b.devId === devId);
const isPrimary = (userId) => bindings.some((b) => b.userId === userId && b.isPrimary);
const findByHardwareId = (deviceId) => [...devices.values()].find((d) => d.deviceId === deviceId);
const room = (devId) => `device:${devId}`;

function publicUser(u) {
  return { id: u.id, username: u.username, email: u.email, avatar: null, role: 'user',
    isPrimary: isPrimary(u.id), inviteQuota: u.inviteQuota, canUseMedia: true };
}

function publicDevice(d) {
  return { id: d.id, deviceId: d.deviceId, name: d.name, online: d.online, bleMac: d.bleMac, gpioConfig: d.gpioConfig };
}

function issueToken(user) {
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, user.id);
  return { token, user: publicUser(user) };
}

// Binds a box (by hardware id) to a user; the first user bound becomes its primary user.
function bindDevice(user, deviceId, bleMac) {
  let dev = findByHardwareId(deviceId);
  if (dev) {
    const others = bindingsOf(dev.id).filter((b) => b.userId !== user.id);
    if (others.length) throw new HttpError(409, 'Device is bound to another account');
  } else {
    dev = { id: crypto.randomUUID(), deviceId, name: 'CT-Box', online: false, bleMac: null, gpioConfig: null };
    devices.set(dev.id, dev);
  }
  if (bleMac) dev.bleMac = bleMac;
  let b = binding(user.id, dev.id);
  if (!b) {
    b = { userId: user.id, devId: dev.id, isPrimary: bindingsOf(dev.id).length === 0 };
    bindings.push(b);
    if (b.isPrimary) user.inviteQuota = Math.max(user.inviteQuota, PRIMARY_INVITE_QUOTA);
  }
  return b;
}

function str(v) { return typeof v === 'string' && v.trim() !== ''; }
function isObject(v) { return v !== null && typeof v === 'object' && !Array.isArray(v); }

function readJson(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('error', reject);
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8');
      if (!text.trim()) return resolve({});
      try {
        const body = JSON.parse(text);
        if (!isObject(body)) return reject(new HttpError(400, 'Request body must be a JSON object'));
        resolve(body);
      } catch { reject(new HttpError(400, 'Request body is not valid JSON')); }
    });
  });
}

function authUser(req) {
  const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  const user = m && users.get(tokens.get(m[1]));
  if (!user) throw new HttpError(401, 'Missing or invalid token');
  return user;
}

function ownDevice(user, id) {
  const dev = devices.get(id);
  if (!dev) throw new HttpError(404, 'Device not found');
  if (!binding(user.id, id)) throw new HttpError(403, 'You are not bound to this device');
  return dev;
}

function readRelease() {
  return JSON.parse(fs.readFileSync(path.join(__dirname, 'release.json'), 'utf8'));
}

async function route(req, res) {
  const url = new URL(req.url, 'http://localhost');
  const p = url.pathname.replace(/\/+$/, '') || '/';
  const m = req.method;
  const send = (status, body) => {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(body));
  };
  let mm;

  if (m === 'POST' && p === '/api/auth/register') {
    const b = await readJson(req);
    if (!str(b.username) || !str(b.email) || !str(b.password)) {
      throw new HttpError(400, 'username, email and password are required');
    }
    if ([...users.values()].some((u) => u.username === b.username)) throw new HttpError(409, 'Username is already taken');
    if (b.deviceId != null && !str(b.deviceId)) throw new HttpError(400, 'deviceId must be a non-empty string');
    if (str(b.deviceId)) {
      const dev = findByHardwareId(b.deviceId);
      if (dev && bindingsOf(dev.id).length) throw new HttpError(409, 'Device is bound to another account');
    }
    const salt = crypto.randomBytes(16).toString('hex');
    const user = { id: crypto.randomUUID(), username: b.username, email: b.email, salt,
      hash: hashPassword(b.password, salt), inviteQuota: 0 };
    users.set(user.id, user);
    if (str(b.deviceId)) bindDevice(user, b.deviceId, null);
    return send(201, issueToken(user));
  }

  if (m === 'POST' && p === '/api/auth/login') {
    const b = await readJson(req);
    if (!str(b.username) || !str(b.password)) throw new HttpError(400, 'username and password are required');
    const user = [...users.values()].find((u) => u.username === b.username);
    if (!user || hashPassword(b.password, user.salt) !== user.hash) {
      throw new HttpError(401, 'Invalid username or password');
    }
    return send(200, issueToken(user));
  }

  if (m === 'GET' && p === '/api/version') return send(200, readRelease());

  if (m === 'GET' && p === '/api/devices') {
    const user = authUser(req);
    return send(200, bindings.filter((b) => b.userId === user.id).map((b) => publicDevice(devices.get(b.devId))));
  }

  if (m === 'POST' && p === '/api/devices/register-from-app') {
    const user = authUser(req);
    const b = await readJson(req);
    if (!str(b.deviceId)) throw new HttpError(400, 'deviceId is required');
    const bound = bindDevice(user, b.deviceId, str(b.bleMac) ? b.bleMac : null);
    return send(200, { success: true, isPrimary: bound.isPrimary, inviteQuota: user.inviteQuota });
  }

  if ((mm = /^\/api\/devices\/([^/]+)\/presets$/.exec(p)) && m === 'PUT') {
    const dev = ownDevice(authUser(req), decodeURIComponent(mm[1]));
    const b = await readJson(req);
    if (!Array.isArray(b.presets)) throw new HttpError(400, 'presets must be an array');
    dev.gpioConfig = { ...(dev.gpioConfig || {}), presets: b.presets };
    return send(200, publicDevice(dev));
  }

  if ((mm = /^\/api\/devices\/([^/]+)$/.exec(p))) {
    const id = decodeURIComponent(mm[1]);
    if (m === 'GET') {
      const dev = devices.get(id);
      if (!dev) throw new HttpError(404, 'Device not found');
      return send(200, publicDevice(dev));
    }
    if (m === 'PATCH') {
      const dev = ownDevice(authUser(req), id);
      const b = await readJson(req);
      if (b.name !== undefined && !str(b.name)) throw new HttpError(400, 'name must be a non-empty string');
      if (b.gpioConfig !== undefined && !isObject(b.gpioConfig)) throw new HttpError(400, 'gpioConfig must be an object');
      if (b.name !== undefined) dev.name = b.name.trim();
      if (b.gpioConfig !== undefined) dev.gpioConfig = { ...(dev.gpioConfig || {}), ...b.gpioConfig };
      return send(200, publicDevice(dev));
    }
  }

  const release = readRelease();
  if (m === 'GET' && p === '/' + String(release.downloadUrl).replace(/^\/+/, '')) {
    const data = fs.readFileSync(path.join(__dirname, path.basename(release.downloadUrl)));
    res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': data.length });
    return res.end(data);
  }

  throw new HttpError(404, 'Not found');
}

const server = http.createServer((req, res) => {
  route(req, res).catch((err) => {
    const status = err instanceof HttpError ? err.status : 500;
    if (status === 500) console.error(err);
    if (res.headersSent) return res.end();
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify({ error: status === 500 ? 'Internal server error' : err.message }));
  });
});

const io = new Server(server);

io.use((socket, next) => {
  const userId = tokens.get(socket.handshake.auth && socket.handshake.auth.token);
  if (!userId || !users.has(userId)) return next(new Error('Unauthorized: a valid auth.token is required'));
  socket.data.userId = userId;
  next();
});

// Sockets of users bound to the device that have not joined its room.
function controllersOf(devId) {
  const out = [];
  for (const b of bindingsOf(devId)) {
    for (const s of userSockets.get(b.userId) || []) if (!s.rooms.has(room(devId))) out.push(s);
  }
  return out;
}

function markOfflineIfEmpty(devId) {
  const dev = devices.get(devId);
  const left = io.sockets.adapter.rooms.get(room(devId));
  if (dev && (!left || left.size === 0)) dev.online = false;
}

io.on('connection', (socket) => {
  const userId = socket.data.userId;
  const username = users.get(userId).username;
  if (!userSockets.has(userId)) userSockets.set(userId, new Set());
  userSockets.get(userId).add(socket);
  const joined = new Set();

  // Runs the handler only for a device this socket's user is bound to.
  const on = (event, handler) => socket.on(event, (data) => {
    const devId = data && typeof data.deviceId === 'string' ? data.deviceId : null;
    const dev = devId && devices.get(devId);
    if (!dev || !binding(userId, devId)) return;
    handler(dev, data);
  });
  // Device side -> its controllers; controller side -> the device room.
  const relay = (event, dev, payload) => {
    const msg = { ...payload, deviceId: dev.id, from: username };
    if (socket.rooms.has(room(dev.id))) controllersOf(dev.id).forEach((s) => s.emit(event, msg));
    else socket.to(room(dev.id)).emit(event, msg);
  };

  on('device:join', (dev) => {
    socket.join(room(dev.id));
    joined.add(dev.id);
    dev.online = true;
    dev.lastSeen = Date.now();
  });
  on('device:leave', (dev) => {
    socket.leave(room(dev.id));
    joined.delete(dev.id);
    markOfflineIfEmpty(dev.id);
  });
  on('device:heartbeat', (dev) => {
    dev.lastSeen = Date.now();
    dev.online = true;
  });
  on('device:status', (dev, data) => {
    dev.status = { bleConnected: !!data.bleConnected, switches: Array.isArray(data.switches) ? data.switches : [] };
    dev.lastSeen = Date.now();
    controllersOf(dev.id).forEach((s) => s.emit('device:status', { deviceId: dev.id, ...dev.status }));
  });
  on('device:command', (dev, data) => {
    if (socket.rooms.has(room(dev.id)) || !isObject(data.command)) return;
    socket.to(room(dev.id)).emit('device:command', { deviceId: dev.id, command: data.command });
  });
  on('webrtc:offer', (dev, data) => {
    if (socket.rooms.has(room(dev.id))) return;
    socket.to(room(dev.id)).emit('webrtc:offer', { deviceId: dev.id, sdp: data.sdp, from: username });
  });
  on('webrtc:answer', (dev, data) => {
    if (socket.rooms.has(room(dev.id))) relay('webrtc:answer', dev, { sdp: data.sdp });
  });
  on('webrtc:ice-candidate', (dev, data) => relay('webrtc:ice-candidate', dev, { candidate: data.candidate }));
  on('webrtc:hangup', (dev) => relay('webrtc:hangup', dev, {}));

  socket.on('disconnect', () => {
    userSockets.get(userId).delete(socket);
    joined.forEach(markOfflineIfEmpty);
  });
});

server.listen(PORT, '127.0.0.1', () => {
  console.log(`stand-in server on 127.0.0.1:${server.address().port}`);
});
