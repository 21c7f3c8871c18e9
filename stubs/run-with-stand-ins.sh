#!/usr/bin/env bash
# Starts the program with the stand-ins of stubs/: the server stand-in (stubs/server) on port
# STAND_IN_PORT (8899), which the program reaches through its HTTPS proxy setting, and - when the
# tools folder mp3TagsForTracks_dl is new - yt-dlp.exe, ffmpeg.exe and ffprobe.exe linked into it.
# Without a display the program runs under Xvfb.
set -e
cd "$(dirname "$0")/.."
port=${STAND_IN_PORT:-8899}
python3 stubs/server/server.py --port "$port" &
server=$!
trap 'kill $server' EXIT
if [ ! -d mp3TagsForTracks_dl ]; then
    mkdir mp3TagsForTracks_dl
    for tool in yt-dlp.exe ffmpeg.exe ffprobe.exe; do ln -s ../stubs/$tool mp3TagsForTracks_dl/$tool; done
fi
grep -q '^httpsProxyUrl=.' settings.properties 2>/dev/null || printf 'httpsProxyUrl=localhost\nhttpsProxyPort=%s\n' "$port" >> settings.properties
until (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; do sleep 0.2; done
if [ -n "$DISPLAY" ]; then mvn -q javafx:run; else xvfb-run -a mvn -q javafx:run; fi
