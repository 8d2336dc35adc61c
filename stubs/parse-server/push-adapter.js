// Stand-in for push delivery to devices (GCM): no device push service exists here. record() appends
// each push the server accepts (channels and data) to a log file as one JSON line; a run or test
// reads it and hands the data to the app's PushReceiver as the device would. send() is what
// parse-server calls for installations that have a device token; it delivers nothing.
const fs = require('fs');

module.exports = function (logFile) {
	return {
		record: function (push) {
			fs.appendFileSync(logFile, JSON.stringify(push) + '\n');
		},
		getValidPushTypes: function () {
			return ['android', 'ios'];
		},
		send: async function (body, installations) {
			return installations.map(function (installation) {
				return { transmitted: true, device: { deviceToken: installation.deviceToken, deviceType: installation.deviceType } };
			});
		},
	};
};
