#!/usr/bin/env bash
# The README's test command: installs the Debian packages the build needs when missing,
# then builds the app and runs every test from an empty target/.
set -euo pipefail
cd "$(dirname "$0")/../.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
mvn -B clean test "$@"
