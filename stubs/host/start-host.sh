#!/usr/bin/env bash
# Starts an SSH host for the app on this machine: Debian's OpenSSH server on 127.0.0.1, with a user
# whose home is under SSHMGR_HOST_DIR (not the machine's own), password and key auth, and the
# watcher replacement (stubs/server) installed in ~/android-ssh-manager/server. Run as root.
# Prints what to type into the connect screen.
set -euo pipefail
stubs=$(cd "$(dirname "$0")/.." && pwd)
dir=${SSHMGR_HOST_DIR:-/tmp/sshmgr-host}
port=${SSHMGR_SSH_PORT:-2222}
user=${SSHMGR_USER:-sshmgr}
pass=${SSHMGR_PASSWORD:-sshmgr-pass}

mkdir -p "$dir/home/.ssh" "$dir/home/android-ssh-manager/server" /run/sshd
id "$user" >/dev/null 2>&1 || useradd -M -s /bin/bash "$user"
usermod -d "$dir/home" "$user"
echo "$user:$pass" | chpasswd
[ -f "$dir/id_ed25519" ] || ssh-keygen -q -t ed25519 -N '' -f "$dir/id_ed25519"
[ -f "$dir/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$dir/host_key"
cp "$dir/id_ed25519.pub" "$dir/home/.ssh/authorized_keys"
cp "$stubs/server/watcher.py" "$dir/home/android-ssh-manager/server/"
chown -R "$user" "$dir/home"
chmod 700 "$dir/home/.ssh"

cat > "$dir/sshd_config" <<CONF
Port $port
ListenAddress 127.0.0.1
HostKey $dir/host_key
PidFile $dir/sshd.pid
PasswordAuthentication yes
PubkeyAuthentication yes
KbdInteractiveAuthentication no
UsePAM no
StrictModes no
AllowUsers $user
CONF
if [ -f "$dir/sshd.pid" ]; then kill "$(cat "$dir/sshd.pid")" 2>/dev/null || true; sleep 0.5; fi
/usr/sbin/sshd -f "$dir/sshd_config" -E "$dir/sshd.log"
echo "SSH host on 127.0.0.1:$port  user $user  password $pass  key $dir/id_ed25519"
