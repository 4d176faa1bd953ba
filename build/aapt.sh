#!/usr/bin/env bash
# Compiles the Android resources with Debian's aapt for the Maven build (exec-maven-plugin, generate-sources):
#   manifest app-res-dir app-assets-dir aar-dir framework-res.apk extra-R-packages(colon-separated) R-out-dir resource-apk
# App res comes first (wins); each unpacked AAR's res/ follows as an overlay. R.java is written for the
# manifest package, every AAR package that has resources and the extra packages, all with the ids of the
# resource apk that Robolectric loads.
set -euo pipefail
manifest=$1 appres=$2 assets=$3 aardir=$4 framework=$5 extra=$6 rout=$7 apk=$8

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

cmd=(aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework")
[ -d "$appres" ] && cmd+=(-S "$appres")
pkgs=()
for aar in "$aardir"/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cmd+=(-S "${aar%/}/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
[ -n "$extra" ] && pkgs+=($(echo "$extra" | tr ':' ' '))
[ -d "$assets" ] && cmd+=(-A "$assets")

rm -rf "$rout"; mkdir -p "$rout" "$(dirname "$apk")"
cmd+=(-J "$rout" --output-text-symbols "$(dirname "$apk")" -F "$apk")
[ ${#pkgs[@]} -gt 0 ] && cmd+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}" | tr ' ' ':')")
"${cmd[@]}" || { echo "aapt failed: ${cmd[*]}" >&2; exit 1; }
