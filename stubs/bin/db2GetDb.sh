#!/bin/sh
# Stand-in for the agent's DB2 scripts under <home>/bin (db2GetDb.sh: the database directory;
# db2Perf.sh <db>: that database's snapshot; db2Instance.sh: the instance snapshot; links to this
# file). No DB2 runs here: each prints its "Label = value" lines from $STUB_DATA/db2 (stubs/data).
d=${STUB_DATA:-$(dirname "$(readlink -f "$0")")/../data}/db2
case $(basename "$0") in
db2GetDb.sh) cat "$d/databases" ;;
db2Perf.sh) cat "$d/db.$1" ;;
db2Instance.sh) cat "$d/instance" ;;
esac
