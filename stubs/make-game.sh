#!/usr/bin/env bash
# Stand-in game builder: builds the game stand-in (stubs/PlayerClient.java) into a game folder
# laid out as the launcher starts it, plus one small text file with the given content, so that two
# folders made from it differ in that file alone (the jars carry a fixed date).
# Use: stubs/make-game.sh GAME_FOLDER TEXT
set -euo pipefail
out=$1
here=$(cd "$(dirname "$0")" && pwd)
classes=$(mktemp -d)
trap 'rm -rf "$classes"' EXIT
javac --release 17 -d "$classes" "$here/PlayerClient.java"
printf 'Premain-Class: localgame.PlayerClient\n' > "$classes/agent.mf"
mkdir -p "$out/outputs/local-server" "$out/outputs/offline-world"
jar --create --date=2026-01-01T00:00:00Z --file "$out/outputs/local-server/local-game.jar" \
    --manifest "$classes/agent.mf" -C "$classes" localgame
jar --create --date=2026-01-01T00:00:00Z --file "$out/outputs/offline-world/client.jar" \
    -C "$classes" localgame
printf '%s\n' "$2" > "$out/notes.txt"
