#!/bin/bash
# Starts the app's cloud backend on this machine for runs and tests: a private PostgreSQL 15 cluster
# with PostGIS and parse-server (index.js), both on 127.0.0.1 only. Installs what is missing first.
# Running it again while the backend runs does nothing. stop.sh ends what this script started.
#   PARSE_PORT (1337): parse-server's port; PARSE_PG_PORT (55432): PostgreSQL's port;
#   PARSE_PG_DATA (/tmp/galmevel-parse-pgdata): the cluster's folder.
# Logs, pids, the mail and push logs and the stored files are in run/.
set -e
cd "$(dirname "$0")"
PORT=${PARSE_PORT:-1337}
PG_PORT=${PARSE_PG_PORT:-55432}
PG_DATA=${PARSE_PG_DATA:-/tmp/galmevel-parse-pgdata}
PG_BIN=/usr/lib/postgresql/15/bin
HEALTH=http://127.0.0.1:$PORT/parse/health
mkdir -p run

if [ -f run/parse-server.pid ] && kill -0 "$(cat run/parse-server.pid)" 2>/dev/null; then
	echo "parse-server already running (pid $(cat run/parse-server.pid)), $HEALTH"
	exit 0
fi

if [ ! -x $PG_BIN/postgres ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql-15 postgresql-15-postgis-3
fi

# initdb and pg_ctl refuse to run as root
if [ "$(id -u)" = 0 ]; then AS_PG="runuser -u postgres --"; else AS_PG=""; fi

if [ ! -f "$PG_DATA/PG_VERSION" ]; then
	mkdir -p "$PG_DATA"
	[ -z "$AS_PG" ] || chown postgres: "$PG_DATA"
	$AS_PG $PG_BIN/initdb -D "$PG_DATA" -U postgres -A trust --no-sync >/dev/null
fi
if ! $AS_PG $PG_BIN/pg_ctl -D "$PG_DATA" status >/dev/null 2>&1; then
	$AS_PG $PG_BIN/pg_ctl -D "$PG_DATA" -l "$PG_DATA/server.log" -w \
		-o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k $PG_DATA" start >/dev/null
	head -1 "$PG_DATA/postmaster.pid" > run/postgres.pid
	echo "$PG_DATA" > run/postgres.data
fi
PSQL="env PGOPTIONS=-cclient_min_messages=warning psql -h 127.0.0.1 -p $PG_PORT -U postgres -v ON_ERROR_STOP=1 -qtA"
if [ "$($PSQL -d postgres -c "SELECT 1 FROM pg_database WHERE datname = 'parse'")" != 1 ]; then
	$PSQL -d postgres -c "CREATE DATABASE parse"
fi
$PSQL -d parse -c "CREATE EXTENSION IF NOT EXISTS postgis"

if [ ! -f node_modules/.package-lock.json ] || [ package-lock.json -nt node_modules/.package-lock.json ]; then
	npm ci --no-audit --no-fund
fi

PARSE_PORT=$PORT PARSE_PG_PORT=$PG_PORT setsid node index.js >> run/parse-server.log 2>&1 < /dev/null &
echo $! > run/parse-server.pid
for i in $(seq 1 60); do
	if curl -sf "$HEALTH" >/dev/null; then
		echo "parse-server running (pid $(cat run/parse-server.pid)), $HEALTH"
		exit 0
	fi
	if ! kill -0 "$(cat run/parse-server.pid)" 2>/dev/null; then
		break
	fi
	sleep 1
done
echo "parse-server did not start; see $(pwd)/run/parse-server.log" >&2
tail -20 run/parse-server.log >&2
exit 1
