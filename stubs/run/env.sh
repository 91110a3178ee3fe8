#!/usr/bin/env bash
# Starts and stops, on this machine, what the sync tool needs around it:
#   mariadb  two MariaDB servers (Debian's mariadb-server, run as mariadbd, never through systemd):
#            source on 3307 for instance A (binlog on, ROW format), target on 3308 for instance B
#   canal    the Canal stand-in (stubs/canal-launcher) on 11111: destination "a" reads source, "b" reads target
#   gateway  the cross-network gateway stand-in (stubs/gateway) on 9000
#   up       all three;  stop  ends them all
# Run state lives in $PELVARIO_RUN (default /tmp/pelvario). Build first: mvn -B verify (or -DskipTests).
set -eu
cd "$(dirname "$0")/../.."
RUN=${PELVARIO_RUN:-/tmp/pelvario}
mkdir -p "$RUN"

wait_port() { for _ in $(seq 1 120); do (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null && return 0; sleep 0.5; done; echo "port $1 not up" >&2; return 1; }

alive() { local s; s=$(ps -o stat= -p "$1" 2>/dev/null); [ -n "$s" ] && [ "${s#Z}" = "$s" ]; } # running, not a zombie

sql() { mariadb --socket="$RUN/$1.sock" -uroot -e "$2"; }

start_db() { # name port server-id
  local dir="$RUN/$1"
  if [ ! -d "$dir/mysql" ]; then
    mariadb-install-db --user=root --datadir="$dir" --auth-root-authentication-method=socket >/dev/null 2>&1
    fresh=1
  else
    fresh=0
  fi
  (exec mariadbd --user=root --datadir="$dir" --port="$2" --bind-address=127.0.0.1 --socket="$RUN/$1.sock" \
    --pid-file="$RUN/$1.pid" --log-bin=mysql-bin --binlog-format=ROW --server-id="$3" \
    --log-error="$RUN/$1.err" >/dev/null 2>&1 &)
  wait_port "$2"
  for _ in $(seq 1 60); do mariadb-admin --socket="$RUN/$1.sock" ping >/dev/null 2>&1 && break; sleep 0.5; done
  if [ "$fresh" = 1 ]; then
    sql "$1" "DELETE FROM mysql.global_priv WHERE User=''; FLUSH PRIVILEGES;
      CREATE USER 'canal'@'%' IDENTIFIED BY 'canal'; CREATE USER 'canal'@'localhost' IDENTIFIED BY 'canal';
      GRANT SELECT, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO 'canal'@'%', 'canal'@'localhost';
      CREATE USER 'pelvario'@'%' IDENTIFIED BY 'pelvario'; CREATE USER 'pelvario'@'localhost' IDENTIFIED BY 'pelvario';
      GRANT ALL ON *.* TO 'pelvario'@'%', 'pelvario'@'localhost';
      CREATE DATABASE pelvario; CREATE DATABASE shop;
      CREATE TABLE shop.item (id INT PRIMARY KEY, name VARCHAR(64) NOT NULL, price DECIMAL(10,2), note VARCHAR(255), updated_at DATETIME);
      CREATE TABLE shop.audit (id INT PRIMARY KEY, action VARCHAR(64));"
  fi
}

start_java() { # name port jar args...
  local name=$1 port=$2 jar=$3; shift 3
  (exec java -jar "$jar" "$@" >"$RUN/$name.log" 2>&1 & echo $! >"$RUN/$name.pid")
  wait_port "$port"
}

start_mariadb() { start_db source 3307 1; start_db target 3308 2; }
start_canal() { start_java canal 11111 stubs/canal-launcher/target/canal-launcher-1.0.0-exec.jar 11111 a=127.0.0.1:3307 b=127.0.0.1:3308; }
start_gateway() { start_java gateway 9000 stubs/gateway/target/gateway-1.0.0-exec.jar --spring.config.location=stubs/run/gateway.yml; }

case "${1:-up}" in
  mariadb|canal|gateway) "start_$1" ;;
  up) start_mariadb; start_canal; start_gateway ;;
  stop)
    for p in gateway canal source target; do
      if [ -f "$RUN/$p.pid" ]; then
        pid=$(cat "$RUN/$p.pid"); kill "$pid" 2>/dev/null || true
        for _ in $(seq 1 150); do alive "$pid" || break; sleep 0.2; done
        rm -f "$RUN/$p.pid"
      fi
    done ;;
  *) echo "usage: $0 mariadb|canal|gateway|up|stop" >&2; exit 2 ;;
esac
