#!/bin/bash
# Unpack AARs, compile resources with aapt (v1), write Robolectric's test_config.properties.
# usage: android-res.sh BASEDIR BUILDDIR   (env: AAPT, ANDROID_FRAMEWORK_RES, APP_PACKAGE, RES_EXCLUDE)
#  BUILDDIR/aar-files/*.aar      main (compile/runtime scope) AARs   -> BUILDDIR/aar/<name>/{classes.jar,libs,res,assets,AndroidManifest.xml}
#  BUILDDIR/aar-all-files/*.aar  all AARs incl. test scope           -> test-only ones: BUILDDIR/aar-test/<name>/{classes.jar,libs}
set -euo pipefail
B=$1; T=$2
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
PKG=${APP_PACKAGE:-de.zenvozo.pdf}
RES_EXCLUDE=${RES_EXCLUDE:-}          # space-separated AAR names whose res/ is left out
command -v "$AAPT" >/dev/null || { echo "android-res: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-res: $FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() { # aar destdir what...
  local aar=$1 dst=$2; shift 2
  if [ -d "$dst" ] && [ "$dst/.stamp" -nt "$aar" ]; then return; fi
  rm -rf "$dst"; mkdir -p "$dst"
  unzip -qo "$aar" "$@" -d "$dst" 2>/dev/null || { rc=$?; [ $rc -eq 11 ] || { echo "unzip $aar: $rc" >&2; exit 1; }; }
  fixres "$dst"
  touch "$dst/.stamp"
}
fixres() { # aapt (v1) cannot read some aapt2-only syntax found in AAR res/
  [ -d "$1/res" ] || return 0
  # <id name="x"/>  ->  <item type="id" name="x"/>
  find "$1/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  # android:lStar (API 31) is not in framework-res.apk (API 29): androidx.core declares it in the
  # ColorStateListItem styleable. An app attr named "android_lStar" keeps the same R field name
  # (R.styleable.ColorStateListItem_android_lStar), so core's compiled code still links.
  find "$1/res" -path '*/values*/*.xml' -exec sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
}
mkdir -p "$T/aar" "$T/aar-test"
for f in "$T"/aar-files/*.aar; do n=$(basename "$f" .aar); unpack "$f" "$T/aar/$n" classes.jar 'libs/*.jar' 'res/*' 'assets/*' AndroidManifest.xml R.txt; done
for f in "$T"/aar-all-files/*.aar; do n=$(basename "$f" .aar); [ -e "$T/aar-files/$n.aar" ] && continue; unpack "$f" "$T/aar-test/$n" classes.jar 'libs/*.jar'; done

# app res + generated public.xml (pins every R.java id)
rm -rf "$T/app-res"; cp -r "$B/src/main/res" "$T/app-res"
RJAVA="$B/src/main/java/${PKG//.//}/R.java"
if [ -f "$RJAVA" ]; then bash "$B/tools/r2public.sh" "$RJAVA" "$B/src/main/res" > "$T/app-res/values/public.xml"; fi

# library res dirs and packages
SARGS=(); PKGS=()
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  case " $RES_EXCLUDE " in *" $n "*) echo "android-res: leaving out res/ of $n"; continue;; esac
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  SARGS+=(-S "$d/res"); PKGS+=("$p")
done
# assets: app + every AAR (pdfbox-android ships its fonts/glyph lists/cmaps there)
rm -rf "$T/merged-assets"; mkdir -p "$T/merged-assets"
for d in "$T"/aar/*/assets "$B/src/main/assets"; do [ -d "$d" ] && cp -r "$d"/. "$T/merged-assets/"; done

# manifest = app manifest + what test-scope AAR manifests would add. Robolectric (binary resources)
# reads the manifest compiled into resources.ap_, so the addition must go through aapt too.
# (ui-test-manifest: androidx.activity.ComponentActivity, host of createComposeRule())
mkdir -p "$T/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$B/src/main/AndroidManifest.xml" > "$T/test-manifest/AndroidManifest.xml"

# manifest for aapt: drop android:* attributes that framework-res.apk (API 29) does not know
# (android:localeConfig, android:dataExtractionRules, android:enableOnBackInvokedCallback, ...).
# Robolectric then does not see them either (it reads the manifest compiled into resources.ap_).
[ "$T/fw-attrs.txt" -nt "$FW" ] || "$AAPT" dump resources "$FW" | sed -nE 's#.* android:attr/([A-Za-z0-9_]+):.*#\1#p' | sort -u > "$T/fw-attrs.txt"
mkdir -p "$T/aapt-manifest"; cp "$T/test-manifest/AndroidManifest.xml" "$T/aapt-manifest/AndroidManifest.xml"
for a in $(grep -oE 'android:[A-Za-z0-9_]+=' "$B/src/main/AndroidManifest.xml" | sed -E 's/android:(.*)=/\1/' | sort -u); do
  grep -qx "$a" "$T/fw-attrs.txt" || { echo "android-res: manifest attribute android:$a unknown to API 29, left out for aapt"; sed -i -E "s#[[:space:]]*android:$a=\"[^\"]*\"##g" "$T/aapt-manifest/AndroidManifest.xml"; }
done

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$T/aapt-manifest/AndroidManifest.xml" -I "$FW" \
  -S "$T/app-res" "${SARGS[@]}" \
  --extra-packages "$EXTRA" \
  -A "$T/merged-assets" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
{ set +x; } 2>/dev/null
# the app's own R is the given src/main/java/.../R.java: drop aapt's copy (kept aside for comparison)
if [ -f "$RJAVA" ]; then mkdir -p "$T/aapt-app-R"; mv "$T/generated-sources/r/${PKG//.//}/R.java" "$T/aapt-app-R/R.java"; fi

# Robolectric "build system API": com/android/tools/test_config.properties on the test class path
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$T/aapt-manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
P
echo "android-res: $(ls "$T"/aar | wc -l) AARs, ${#PKGS[@]} with res, $(find "$T/generated-sources/r" -name R.java | wc -l) library R.java, $(du -k "$T/resources.ap_" | cut -f1) KiB resources.ap_"
