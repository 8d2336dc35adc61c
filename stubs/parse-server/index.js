// The app's cloud backend on this machine: parse-server on the local PostgreSQL that start.sh
// starts, set up for the Parse Android SDK 1.13.1 the app uses. Listens on 127.0.0.1 only.
//
// The app sends pushes from the client (ParsePush.sendInBackground, POST /push with the user's
// session token), as its old hosted backend allowed; parse-server takes /push only with the master
// key. The front below adds the master key to a push from a client whose session is valid, and
// records each push the server accepts in the push log (see push-adapter.js).
const fs = require('fs');
const config = require('./config');

// parse-server writes its logs (logs/) and the stored files (files/) below the current folder
fs.mkdirSync(config.runDir, { recursive: true });
process.chdir(config.runDir);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const pushAdapter = require('./push-adapter')(config.pushLog);

async function main() {
	const server = new ParseServer({
		databaseURI: 'postgres://postgres@127.0.0.1:' + config.pgPort + '/parse',
		appId: config.appId,
		clientKey: config.clientKey,
		masterKey: config.masterKey,
		serverURL: config.serverURL,
		publicServerURL: config.serverURL,
		appName: 'GalmeVel',
		// the app's classes (notes, photos, purchases) are created by the client
		allowClientClassCreation: true,
		// friends are looked up among other users by e-mail
		enforcePrivateUsers: false,
		protectedFields: { _User: { '*': [] } },
		protectedFieldsOwnerExempt: false,
		verifyUserEmails: true,
		emailAdapter: require('./mail-adapter')(config.mailLog),
		filesAdapter: new FSFilesAdapter(),
		push: { adapter: pushAdapter },
	});
	await server.start();

	const app = express();
	app.post('/parse/push', async function (req, res, next) {
		let from = 'master';
		if (req.get('X-Parse-Master-Key') !== config.masterKey) {
			const me = await fetch(config.serverURL + '/users/me', { headers: {
				'X-Parse-Application-Id': config.appId,
				'X-Parse-Client-Key': config.clientKey,
				'X-Parse-Session-Token': req.get('X-Parse-Session-Token') || '',
			} });
			if (!me.ok) {
				return next();		// parse-server refuses it: no master key
			}
			from = (await me.json()).objectId;
			req.headers['x-parse-master-key'] = config.masterKey;
		}
		// recorded before the answer goes out, so that a client that got it finds the push in the log
		const end = res.end;
		res.end = function () {
			if (res.statusCode === 200) {
				pushAdapter.record({ time: new Date().toISOString(), from: from, channels: req.body.channels,
					where: req.body.where, data: req.body.data, expiration_time: req.body.expiration_time });
			}
			return end.apply(this, arguments);
		};
		next();
	});
	app.use('/parse', server.app);
	// stand-in for the update server: the minimum version the app's update check reads
	app.get('/minversion.txt', function (req, res) {
		res.type('text/plain').send(fs.readFileSync(__dirname + '/minversion.txt'));
	});
	app.listen(config.port, '127.0.0.1', function () {
		console.log('parse-server listening on ' + config.serverURL);
	});
}

main().catch(function (e) {
	console.error(e);
	process.exit(1);
});
