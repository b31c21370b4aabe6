#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars: their classes go into target/classes (test
# AARs into target/test-classes), their resources are made readable for Debian's older aapt, and
# aapt then writes R.java for the app and every library plus target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
packages=()
resources=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out="$target/aar/$name"
    classes="$target/classes"
    case "$aar" in */test-aars/*) classes="$target/test-classes" ;; esac
    mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$classes"
    for lib in "$out"/libs/*.jar; do
        [ -e "$lib" ] && unzip -q -o "$lib" -d "$classes"
    done
    case "$aar" in */test-aars/*) continue ;; esac
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        # aapt predates these libraries: it knows no <id/> shorthand and no android:lStar.
        find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        resources+=(-S "$out/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${resources[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F "$target/resources.ap_"
# The newer release that the replacement cabinet publishes on request (README, "Start": release): the
# same package as version 2.4.27, code 50, signed with the app's signing key in stubs/cabinet, as the
# installed app is; the installer checks the archive's version code and signer.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --version-code 50 --version-name 2.4.27 --replace-version \
    -F "$target/update-50.apk"
jarsigner -keystore stubs/cabinet/apk-signing.p12 -storepass melromex -sigalg SHA256withECDSA -digestalg SHA-256 \
    "$target/update-50.apk" melromex >/dev/null
