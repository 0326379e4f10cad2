#!/usr/bin/env bash
# Run by pom.xml before kotlinc: unpacks the AARs in target/aar onto the class path, makes R and
# target/resources.apk with Debian's aapt, and tells Robolectric where the manifest and the apk are.
set -e
t=target
res=() packages=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  if [ -s "$d/R.txt" ]; then
    res+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
# This aapt (Android 10) reads neither <id name=…/> nor android:lStar.
find $t/aar/*/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
mkdir -p $t/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" >$t/test-classes/com/android/tools/test_config.properties
