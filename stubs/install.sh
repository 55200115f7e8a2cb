#!/bin/sh
# Places the stand-ins that the code runs at fixed paths (/opt/..., ...): each file under stubs/opt
# goes to the same path under /opt, unless a file is already there (it is never replaced).
here=$(cd "$(dirname "$0")" && pwd)
cd "$here" || exit 1
find opt -type f | while read -r f; do
	[ -e "/$f" ] || { mkdir -p "/$(dirname "$f")" && cp -p "$f" "/$f"; }
done
# Links to stand-ins that find their data beside them (stubs/data): Solaris zonename, the Sun Ray
# commands, the agent's nicstat, the Solaris mount table (NFS mounts under /tmp/egnfs), and the
# Solaris commands and files at the paths the Solaris OS tests name; the ESX service console's esxtop, vdf and
# vmware-cmd (where sudo finds them)
for l in bin/zonename:/usr/bin/zonename bin/utdevadm:/opt/SUNWut/sbin/utdevadm bin/utsession:/opt/SUNWut/sbin/utsession \
	bin/utwho:/opt/SUNWut/bin/utwho bin/nicstat:/opt/egurkha/bin/nicstat data/mnttab:/etc/mnttab \
	bin/kstat:/usr/bin/kstat bin/prtconf:/usr/sbin/prtconf bin/psrinfo:/usr/sbin/psrinfo bin/sysdef:/usr/sbin/sysdef \
	bin/zfs:/usr/sbin/zfs bin/arp:/usr/sbin/arp data/inetd.conf:/etc/inet/inetd.conf \
	bin/esxtop:/usr/bin/esxtop bin/vdf:/usr/sbin/vdf bin/vmware-cmd:/usr/bin/vmware-cmd; do
	to=${l#*:}
	[ -e "$to" ] || [ -L "$to" ] || { mkdir -p "$(dirname "$to")" && ln -s "$here/${l%%:*}" "$to"; }
done
