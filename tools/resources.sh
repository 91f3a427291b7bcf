#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar/{main,test}, puts their classes on the classpath (main ones in target/classes,
# test ones in target/test-classes), and makes the libraries' R classes and the merged resource table
# (target/resources.ap_) with Debian's aapt. The committed src/main/java/com/dramelia/app/R.java stays
# the app's R: res/values/public.xml pins its ids.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
gen=target/generated-sources/r
rm -rf target/aar/x "$gen"
mkdir -p target/aar/x "$gen" target/classes target/test-classes/com/android/tools
res=() packages=()
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
  name=$(basename "$aar" .aar) dir=target/aar/x/$(basename "$aar" .aar) classes=target/classes
  case $aar in target/aar/test/*)
    [ -e "target/aar/main/$name.aar" ] && continue
    classes=target/test-classes;;
  esac
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
  if [ -d "$dir/res" ]; then
    # aapt1 knows the Android 10 framework: no API 31+ folders, no <id/> shorthand, no android:lStar.
    rm -rf "$dir"/res/*-v3?
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F target/resources.ap_
rm "$gen/com/dramelia/app/R.java"
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.ap_
android_custom_package=com.dramelia.app
EOF
