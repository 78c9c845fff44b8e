#!/bin/bash
# Run by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to
# target/aar/<scope>/: their classes.jar and libs/*.jar go to target/classes (compile scope) or
# target/test-classes (tests), META-INF/services merged. Then one aapt run compiles the app's res
# and every library's res into target/res.apk, with the libraries' R classes in
# target/generated-sources/r, checks aapt's ids for the app against the committed R.java, and
# writes Robolectric's test_config.properties. Needs Debian's aapt, android-framework-res, unzip.
set -euo pipefail
T=target A=target/aar
rm -rf $A/x $A/res $T/generated-sources/r $T/classes/META-INF/services $T/test-classes/META-INF/services
mkdir -p $A/x $A/res $T/generated-sources/r
S=() P=()
for f in $A/*/*.aar; do
  n=$(basename "$f" .aar) d=$A/x/$(basename "$f" .aar) out=$T/test-classes
  [[ $f == $A/compile/* ]] && out=$T/classes
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qqo "$j" -d "$out" -x 'META-INF/services/*' 2>/dev/null
    for e in $(unzip -Z1 "$j" 'META-INF/services/?*' 2>/dev/null); do
      mkdir -p "$out/META-INF/services"; unzip -p "$j" "$e" >> "$out/$e"
    done
  done
  [[ $out == $T/classes && -d $d/res ]] || continue
  # aapt 1 (API 29): no android:lStar (API 31), and <id name=".."/> only as <item type="id" .../>
  cp -r "$d/res" $A/res/$n
  find $A/res/$n -name '*.xml' -exec sed -i -e 's/android:lStar="[^"]*"//g' \
    -e 's/<attr [^>]*name="android:lStar"[^>]*\/>//g' \
    -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
  S+=(-S $A/res/$n)
  [ -s "$d/R.txt" ] && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J $T/generated-sources/r -F $T/res.apk
# The committed R.java stays the app's R: aapt's must hold the same ids.
mv $T/generated-sources/r/cn/elberen/app/R.java $T/R-aapt.java
ids() { awk '/ class /{for(i=1;i<NF;i++) if($i=="class") t=$(i+1)} /static int/{gsub(/[ ;]/,""); sub(/.*int/,""); print t"."$0}' "$1" | sort; }
bad=$(comm -23 <(ids src/main/java/cn/elberen/app/R.java) <(ids $T/R-aapt.java))
[ -z "$bad" ] || { echo "aapt's ids differ from R.java: $bad" >&2; exit 1; }
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.elberen.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/res.apk" > $T/test-classes/com/android/tools/test_config.properties
