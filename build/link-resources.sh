#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs copied to target/aar, puts their classes on
# the class path and links the app's resources and assets with theirs, by Debian's aapt, into
# target/app.apk (read by Robolectric) and the libraries' R classes into target/r.
set -e
cd target
res=() pkgs=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -A ../src/main/assets -S ../src/main/res "${res[@]}" \
  -F app.apk -J r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm r/com/zendanix/forza77/R.java
