#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied: their classes.jar (and libs/*.jar) go where
# compile and test see them, and Debian's aapt makes R and the resource apk from the app's res/
# first and each library's res/ after it.
set -eu
target=$1 framework=$2
cd "$target"
rm -rf aar/x generated-sources/r && mkdir -p aar/x classes test-classes generated-sources/r
res=() pkgs=()
for aar in aar/main/*.aar aar/test/*.aar; do
  dir=aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=classes; [[ $aar == aar/test/* ]] && out=test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d "$out"; done
  [[ $aar == aar/main/* && -d $dir/res ]] || continue
  res+=(-S "$dir/res")
  # com.google.android.play.corecommon keeps the R of the first commit.
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  [[ $pkg != com.google.android.play.corecommon ]] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I "$framework" -J generated-sources/r --extra-packages "$extra" -F app.apk
