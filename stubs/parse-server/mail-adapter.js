// Stand-in for the mail service of the cloud backend: each mail parse-server sends (e-mail
// verification, password reset) is appended to a log file as one JSON line instead, so that a run
// or test can read it and follow its link.
const fs = require('fs');

module.exports = function (logFile) {
	return {
		sendMail: async function (mail) {
			const link = (mail.text.match(/https?:\/\/\S+/) || [null])[0];
			fs.appendFileSync(logFile, JSON.stringify({
				time: new Date().toISOString(), to: mail.to, subject: mail.subject, text: mail.text, link: link,
			}) + '\n');
		},
	};
};
