#!/bin/sh
# Stand-in for the agent's mq.sh, which runs dspmq of the MQ installation in $1. No queue manager
# runs here: it prints dspmq's lines for the queue managers listed in $1/mq.txt (stubs/data/mq).
# stubs/install.sh places it at /opt/egurkha/bin/mq.sh.
if [ ! -r "$1/mq.txt" ]; then
	echo "mq.sh: no queue manager data in '$1'" >&2
	exit 1
fi
awk '$1 == "qmgr" { s = $3; for (i = 4; i <= NF; i++) s = s " " $i
	printf "QMNAME(%s)%s STATUS(%s)\n", $2, substr("                                                ", length($2)), s }' "$1/mq.txt"
