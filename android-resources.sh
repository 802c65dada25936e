#!/usr/bin/env bash
# The Android build steps Gradle's Android plugin would take, run by Maven in generate-sources:
# unpacks the AARs (their classes go straight onto the class path), compiles the resources with
# Debian's aapt into R.java and resources.ap_, writes BuildConfig from local.properties and the
# test config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
X=$T/exploded
GEN=$T/generated-sources/android
APP=com.melmelor.cloudstorage.storageapp
mkdir -p "$X" "$T/classes" "$GEN"

known=
res=()
pkgs=()
for aar in "$T"/aars/*.aar; do
    d=$X/$(basename "$aar" .aar)
    if [ ! -f "$d/.done" ]; then
        rm -rf "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
        done
        if [ -d "$d/res" ]; then
            # aapt 1 knows the framework only up to API 29: attributes it doesn't know are
            # dropped. Listed once, and only when an AAR is unpacked.
            [ -n "$known" ] || known=$(aapt dump resources /usr/share/android-framework-res/framework-res.apk |
                sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u)
            { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g'
            for attr in $({ grep -rhoE 'android:[A-Za-z0-9_]+' "$d/res" || true; } | sed 's/android://' | sort -u | comm -23 - <(echo "$known")); do
                { grep -rl "android:$attr\b" "$d/res" || true; } | xargs -r sed -i -E \
                    -e "s/<attr name=\"android:$attr\"[^>]*\/>//g" \
                    -e "s/<item name=\"android:$attr\">[^<]*<\/item>//g" \
                    -e "s/android:$attr=\"[^\"]*\"//g"
            done
        fi
        touch "$d/.done"
    fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    $( [ -d src/main/res ] && echo -S src/main/res ) "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$GEN" -F "$T/resources.ap_"
# androidx.core reads the dropped android:lStar through its own styleable index.
{ grep -rl 'ColorStateListItem_lStar =' "$GEN" || true; } | xargs -r sed -i \
    's/\(.*\)public static final int ColorStateListItem_lStar = \(.*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'

prop() { sed -n "s/^$1=//p" local.properties 2>/dev/null | tail -1 | tr -d '\r'; }
mkdir -p "$GEN/${APP//.//}"
cat > "$GEN/${APP//.//}/BuildConfig.java" <<JAVA
package $APP;

/** Settings read from local.properties at build time; "" when missing. */
public final class BuildConfig {
    public static final String SUPABASE_URL = "$(prop supabase.url)";
    public static final String SUPABASE_KEY = "$(prop supabase.key)";
    public static final String GOOGLE_WEB_CLIENT_ID = "$(prop google.web.client.id)";
    public static final String UPI_VPA = "$(prop upi.vpa)";
}
JAVA

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP
PROPS
