#!/usr/bin/env bash
# Stand-in for the Oracle servers that the code reaches (the credential database iiscr70 and the
# queried database ibtsbld): a local PostgreSQL cluster "security" on 127.0.0.1:1521, created
# once, started unless it answers, and filled with the users, databases and tables the code uses.
# Its data lives in PostgreSQL's own folders, outside the repo. Run as root.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v pg_createcluster >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
version=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
pg_lsclusters -h | awk '{print $2}' | grep -qx security || pg_createcluster "$version" security --port 1521
echo "listen_addresses = '127.0.0.1'" > "/etc/postgresql/$version/security/conf.d/listen.conf"
# A server left from an earlier run may hold the cluster yet not answer here: stop it, then start anew.
pg_isready -q -h 127.0.0.1 -p 1521 || { pg_ctlcluster --force "$version" security stop >/dev/null 2>&1 || true; pg_ctlcluster "$version" security start; }
for i in $(seq 60); do pg_isready -q -h 127.0.0.1 -p 1521 && break; sleep 1; done
pg_isready -h 127.0.0.1 -p 1521 || { tail -n 20 "/var/log/postgresql/postgresql-$version-security.log"; exit 1; }

q() { PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -w -p 1521 -v ON_ERROR_STOP=1 -qtA "$@"; }
exists() { [ "$(q -c "$1")" = 1 ]; }

exists "select 1 from pg_roles where rolname='dep_owner'" || q -c "create user dep_owner password 'DB_PASSWORD_PLACEHOLDER'"
exists "select 1 from pg_roles where rolname='ibts_reader'" || q -c "create user ibts_reader password 'ibts_reader_pw'"
exists "select 1 from pg_database where datname='iiscr70'" || q -c "create database iiscr70 owner dep_owner"
exists "select 1 from pg_database where datname='ibtsbld'" || q -c "create database ibtsbld"
{ echo "set role dep_owner;"; cat src/main/resources/DB_PASSWORD.sql; } | q -d iiscr70
q -d ibtsbld <<'SQL'
create table if not exists server_stats (COBRAND_ID integer, mem_site_acc_id bigint);
insert into server_stats select * from (values (10001, 12349913), (10002, 12349913), (20001, 55500001)) v
  where not exists (select 1 from server_stats);
grant select on server_stats to ibts_reader;
SQL
echo "database stand-in ready on 127.0.0.1:1521"
