#!/bin/sh
# Builds the MQ native stand-ins (mq.c) as libchannel.so and libqueue.so into the folder $1,
# which the MQ tests then get on java.library.path. Needs gcc and a JDK.
set -e
out=${1:?usage: build.sh <folder>}
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
for lib in channel queue; do
	gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -DMQ_DATA="\"$here/../data/mq/mq.txt\"" \
		-o "$out/lib$lib.so" "$here/mq.c"
done
