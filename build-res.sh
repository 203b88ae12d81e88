#!/bin/bash
# Build step of pom.xml: unpacks the AARs, links all resources with aapt into target/app.apk
# (the app's with R.java's ids) and writes the libraries' R classes.
set -e
cd "$(dirname "$0")"
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/r $t/res $t/assets
mkdir -p $t/aar $t/classes $t/r $t/res/values $t/assets
res=() pkgs=com.getcapacitor.android
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  if [ -d $d/res ]; then
    # aapt 1 does not know <id name="..."/>.
    find $d/res -name "*.xml" -exec sed -i 's/<id \(name="[^"]*"\)/<item type="id" \1/' {} +
    res+=(-S $d/res)
  fi
done
# R.java's ids as <public> entries; in a style's name '_' stands for '.'.
awk 'BEGIN { print "<resources>" } /static final class/ { type = $5 }
  /static int/ { name = $4; if (type == "style") gsub("_", ".", name)
    printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", type, name, $6 }
  END { print "</resources>" }' src/main/java/de/tortaza/trinktagebuch/R.java > $t/res/values/public.xml
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $t/res -S $cap/res "${res[@]}" -A $t/assets -F $t/app.apk -m -J $t/r --extra-packages $pkgs
rm $t/r/de/tortaza/trinktagebuch/R.java
