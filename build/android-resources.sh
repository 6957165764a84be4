#!/usr/bin/env bash
# The Android build steps that Maven lacks, run by exec-maven-plugin in generate-sources:
# unpacks the AARs in target/aars (uCrop jetified first) into target/classes, makes their
# resources readable to Debian's aapt 1, links them with the app's into target/resources.ap_
# and R classes for the app and each library, and writes Robolectric's test_config.properties.
# Argument: the test class path, for build/Jetify.java.
set -euo pipefail
cp="$1"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/tmp $T/test-classes/com/android/tools

if [ ! -f $T/aar/.done ]; then
  rm -rf $T/aar; mkdir -p $T/aar
  for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    case $name in
      com.yalantis.ucrop-*) java -cp "$cp" build/Jetify.java "$aar" $T/aar/ucrop-jetified.aar
                            aar=$T/aar/ucrop-jetified.aar ;;
    esac
    d=$T/aar/$name
    unzip -qo "$aar" -d $d
    for j in $d/classes.jar $d/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $T/classes
    done
    [ -d $d/res ] || continue
    # What aapt 1 can't read: API 30+ folders, macros, percent dimens, bare <id> items,
    # ids used before they are declared, formats on android: attrs.
    rm -rf $d/res/*-v3[0-9]*
    find $d/res -name '*.xml' | xargs -r grep -ho '<macro name="[^"]*">[^<]*</macro>' 2>/dev/null \
      | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1([^A-Za-z0-9_])|\2\\1|g#' > $d/macros.sed || true
    find $d/res -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e '/<macro name=/d' -f $d/macros.sed -f $d/macros.sed \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#' \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#' \
      -e 's#(<attr[^>]*) format="[^"]*"([^>]*name="android:)#\1\2#' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#'
    find $d/res -path '*layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
  done
  touch $T/aar/.done
fi

# Attributes that framework-res (API 29) lacks, at their real ids, as an extra package "android".
X=$T/android-extra
mkdir -p $X/res/values
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > $X/AndroidManifest.xml
{
  echo '<resources>'
  while read -r attr id format; do
    echo "<attr name=\"$attr\" format=\"$format\"/><public type=\"attr\" name=\"$attr\" id=\"$id\"/>"
  done < build/android-extra-attrs.txt
  echo '</resources>'
} > $X/res/values/attrs.xml
aapt package -f -x -M $X/AndroidManifest.xml -S $X/res -I $FW -F $X/extra.apk

res=()
for d in $T/aar/*/res; do res+=(-S "$d"); done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r $T/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $X/extra.apk \
  -S src/main/res "${res[@]}" -A src/main/assets -J $T/generated-sources/r \
  --output-text-symbols $T/r -F $T/resources.ap_

# Each library's R, from its R.txt with the app's ids.
for pkg in $(for m in $T/aar/*/AndroidManifest.xml; do
               [ -f "$(dirname $m)/R.txt" ] && [ -s "$(dirname $m)/R.txt" ] && sed -nE 's/.*package="([^"]*)".*/\1/p' $m | head -1
             done | sort -u); do
  [ "$pkg" = com.jalralix.photoonbirthdaycake ] && continue
  dir=$T/generated-sources/r/${pkg//.//}
  mkdir -p $dir
  txts=$(grep -l "package=\"$pkg\"" $T/aar/*/AndroidManifest.xml | sed 's#AndroidManifest.xml#R.txt#' | xargs ls 2>/dev/null)
  cat $txts | awk -v pkg=$pkg '
    FNR == NR { want[$2 " " $3] = 1; next }
    FNR == 1 { print "package " pkg ";\npublic final class R {" }
    ($2 " " $3) in want {
      if ($2 != type) { if (type != "") print "    }"; type = $2; print "    public static final class " type " {" }
      if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); print "        public static final int[] " $3 " = " v ";" }
      else print "        public static final int " $3 " = " $4 ";"
    }
    END { if (type != "") print "    }"; print "}" }' - $T/r/R.txt > $dir/R.java
done

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.jalralix.photoonbirthdaycake
PROPS
