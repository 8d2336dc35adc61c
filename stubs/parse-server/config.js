// Settings of the stand-in cloud backend (parse-server on a local PostgreSQL) that runs and tests
// of the app use on this machine. The app reads the same URL, application id and client key from
// src/main/res/values/parse.xml. Everything listens on 127.0.0.1 only.
const path = require('path');

const run = path.join(__dirname, 'run');
const port = Number(process.env.PARSE_PORT || 1337);

module.exports = {
	port: port,
	pgPort: Number(process.env.PARSE_PG_PORT || 55432),
	appId: 'galmevel',
	clientKey: 'galmevel-client-key',
	masterKey: 'galmevel-master-key',
	serverURL: 'http://127.0.0.1:' + port + '/parse',
	// one JSON object per line: {time, to, subject, text, link}
	mailLog: path.join(run, 'mail.log'),
	// one JSON object per line: {time, from (sender's user id or "master"), channels, where, data,
	// expiration_time (ms)}
	pushLog: path.join(run, 'push.log'),
	// note photos are stored under run/files/
	runDir: run,
};
