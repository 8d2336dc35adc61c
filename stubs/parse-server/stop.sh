#!/bin/bash
# Stops the processes that start.sh started (by the pids it recorded in run/), and no others.
cd "$(dirname "$0")"
PG_BIN=/usr/lib/postgresql/15/bin

if [ -f run/parse-server.pid ]; then
	pid=$(cat run/parse-server.pid)
	if kill -0 "$pid" 2>/dev/null && grep -q index.js "/proc/$pid/cmdline"; then
		kill "$pid"
		for i in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
	fi
	rm -f run/parse-server.pid
fi

if [ -f run/postgres.pid ]; then
	PG_DATA=$(cat run/postgres.data)
	# pg_ctl stops the server of this cluster, whose postmaster is the recorded pid
	if [ -f "$PG_DATA/postmaster.pid" ] && [ "$(head -1 "$PG_DATA/postmaster.pid")" = "$(cat run/postgres.pid)" ]; then
		if [ "$(id -u)" = 0 ]; then AS_PG="runuser -u postgres --"; else AS_PG=""; fi
		$AS_PG $PG_BIN/pg_ctl -D "$PG_DATA" -m fast -w stop >/dev/null
	fi
	rm -f run/postgres.pid run/postgres.data
fi
