#!/usr/bin/env bash
# Starts a Samba server on loopback for the SMB download test: share "staging" at /tmp/staging-smb/share,
# user "stager" with password "stagerpw". Needs root and Debian's samba.
set -euo pipefail
d=/tmp/staging-smb
if [ -f $d/run/smbd.pid ] && kill -0 "$(cat $d/run/smbd.pid)" 2>/dev/null; then exit 0; fi
mkdir -p $d/share $d/run $d/private $d/lock $d/state $d/cache
chmod 755 $d $d/share
cat > $d/smb.conf <<CONF
[global]
    server role = standalone server
    interfaces = lo
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    map to guest = never
    passdb backend = tdbsam:$d/private/passdb.tdb
    private dir = $d/private
    lock directory = $d/lock
    state directory = $d/state
    cache directory = $d/cache
    pid directory = $d/run
    log file = $d/log.smbd
[staging]
    path = $d/share
    read only = yes
    valid users = stager
CONF
id stager >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin stager
printf 'stagerpw\nstagerpw\n' | smbpasswd -c $d/smb.conf -s -a stager >/dev/null
smbd -s $d/smb.conf -D
for i in $(seq 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then exit 0; fi
    sleep 0.2
done
echo "smbd did not start" >&2; exit 1
