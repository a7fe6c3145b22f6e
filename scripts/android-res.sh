#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run in generate-sources (pom.xml):
#  - unpacks every AAR Maven copied to target/aars and puts its classes (classes.jar, libs/*.jar)
#    into target/classes,
#    which is on every compile and test class path;
#  - compiles each AAR's res/ and the app's src/main/res with aapt2 and links them against Debian's
#    framework-res.apk, giving each resource that the committed R.java files name that id (--stable-ids);
#  - writes R.java for the libraries' packages (the committed R classes are not generated twice),
#    Robolectric's test_config.properties and the hosts file that points the app's hosts at the
#    stand-in server (stubs/).
set -euo pipefail
cd "$(dirname "$0")/.."
STUB_ADDR="${1:-127.0.0.1}"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_R=src/main/java/com/example/stockdanmaku/R.java
RV_R=src/main/java/androidx/recyclerview/R.java
mkdir -p $T/classes $T/res-libs $T/generated-sources/r $T/test-classes/com/android/tools

# Library classes, once per AAR.
for file in $T/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar=$T/aars/$name/
  stamp=$T/res-libs/$name.classes
  [ -f "$stamp" ] && continue
  unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  touch "$stamp"
done

# Library resources, once per AAR. androidx.core declares android:lStar (API 31), which API 29's
# framework-res.apk lacks: that one declaration becomes a local attribute of the same field name.
packages=()
libs=()
for file in $T/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar=$T/aars/$name/
  [ -d "$aar"res ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$aar"AndroidManifest.xml | head -1 | cut -d'"' -f2)
  packages+=("$pkg")
  zip=$T/res-libs/$name.zip
  libs+=(-R "$zip")
  [ -f "$zip" ] && continue
  res="$aar"res
  if grep -q 'name="android:lStar"' "$res/values/values.xml" 2>/dev/null; then
    sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$res/values/values.xml"
  fi
  aapt2 compile --dir "$res" -o "$zip"
done

# The ids the code keeps: every field of the committed R classes.
python3 - "$APP_R" "$RV_R" > $T/stable-ids.txt <<'EOF'
import re, sys
seen = set()
for path in sys.argv[1:]:
    kind = None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"public static int (\w+) = (\d+);", line)
        if m and kind != "styleable" and (kind, m.group(1)) not in seen:
            seen.add((kind, m.group(1)))
            print("com.example.stockdanmaku:%s/%s = 0x%08x" % (kind, m.group(1), int(m.group(2))))
EOF

rm -f $T/res-app.zip
aapt2 compile --dir src/main/res -o $T/res-app.zip
rm -rf $T/generated-sources/r/*
aapt2 link -I $FRAMEWORK --warn-manifest-validation --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${libs[@]}" -R $T/res-app.zip -A src/main/assets \
  --stable-ids $T/stable-ids.txt --java $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -o $T/app.ap_
rm -f $T/generated-sources/r/com/example/stockdanmaku/R.java $T/generated-sources/r/androidx/recyclerview/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.stockdanmaku
EOF

hosts="backend.example service.example app-server.example app.example updates.example hotlist.example"
printf '%s %s\n127.0.0.1 localhost\n' "$STUB_ADDR" "$hosts" > $T/stub-hosts
