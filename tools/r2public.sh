#!/bin/bash
# R.java (fixed ids) + res/ dir  ->  values/public.xml that pins every app resource to its R.java id.
# usage: r2public.sh path/to/R.java path/to/res > public.xml
# R field names have '.' replaced by '_' (styles: Theme_X = Theme.X), so real names are looked up in res/.
set -euo pipefail
RJAVA=$1; RES=$2
{
  # 1) resource names that exist in res/: "type name"
  for d in "$RES"/*/; do
    dir=$(basename "$d"); type=${dir%%-*}
    if [ "$type" = values ]; then
      # <string name=..>, <plurals name=..>, <style name=..>, <item type="id" name=..>, <string-array ..> ...
      cat "$d"*.xml 2>/dev/null | tr '\n' ' ' | grep -oE '<(string|color|plurals|style|dimen|bool|integer|attr|fraction|drawable|string-array|integer-array|array|item)( [^>]*)?>' \
        | sed -nE 's/^<([a-z-]+)( [^>]*)?>$/\1 \2/p' | while read -r tag attrs; do
          name=$(sed -nE 's/.*name="([^"]+)".*/\1/p' <<<"$attrs"); [ -n "$name" ] || continue
          case $tag in
            item) t=$(sed -nE 's/.*type="([^"]+)".*/\1/p' <<<"$attrs"); [ -n "$t" ] || continue ;;
            string-array|integer-array) t=array ;;
            *) t=$tag ;;
          esac
          echo "RES $t $name"
        done
    else
      for f in "$d"*; do [ -f "$f" ] || continue; b=$(basename "$f"); echo "RES $type ${b%%.*}"; done
    fi
  done | sort -u
  # 2) R.java fields: "R type field id"
  awk '/static final class [a-z_]+/ { match($0, /class [a-z_]+/); t = substr($0, RSTART+6, RLENGTH-6) }
       /public static (final )?int [A-Za-z0-9_]+ *= *[0-9]+/ { gsub(/[;=]/, " "); for (i=1;i<=NF;i++) if ($i=="int") { print "R", t, $(i+1), $(i+2) } }' "$RJAVA"
} | awk '
  $1=="RES" { key=$2 SUBSEP $3; gsub(/\./, "_", key); real[key]=$3; next }
  $1=="R"   { key=$2 SUBSEP $3; if (key in real) { printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $2, real[key], $4 }
              else { printf "r2public: %s/%s in R.java has no resource in res/\n", $2, $3 > "/dev/stderr"; missing++ } }
  END { if (missing) printf "r2public: %d R.java entries without a resource (left out of public.xml)\n", missing > "/dev/stderr" }
' | { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<!-- generated from R.java by tools/r2public.sh: keeps the ids of the given R.java -->'; echo '<resources>'; cat; echo '</resources>'; }
