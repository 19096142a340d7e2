#!/usr/bin/env bash
# Enlaza los recursos de la app con los de las librerías y Capacitor usando el aapt de Debian,
# como haría Gradle, y deja lo que Robolectric carga (paquete de recursos, manifiesto, assets).
# Uso (lo llama pom.xml): recursos.sh <carpeta de los .aar> <capacitor src/main> <salida>
#                                     <framework-res.apk> <carpeta de clases>
set -euo pipefail
aar=$1 capacitor=$2 salida=$3 framework=$4 clases=$5

rm -rf "$salida" && mkdir -p "$salida/gen" "$salida/assets" "$salida/config/com/android/tools" "$clases"

# Cada AAR se abre en su carpeta; sus clases van con las de la app y sus recursos a aapt. El
# framework-res de Debian (API 29) no tiene android:lStar (API 31), y aapt no conoce la forma
# corta <id name=".."/> de aapt2.
recursos=(-S src/main/res -S "$capacitor/res")
paquetes=()
for f in "$aar"/*.aar; do
    dir=${f%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$f" classes.jar res AndroidManifest.xml)
    [ -f "$dir/classes.jar" ] && (cd "$clases" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ]; then
        recursos+=(-S "$dir/res")
        [ -f "$dir/res/values/values.xml" ] && sed -i -e '/<attr name="android:lStar"\/>/d' \
            -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' "$dir/res/values/values.xml"
    fi
    paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$clases/META-INF"
extras=$(IFS=:; echo "${paquetes[*]}")

cp -r src/main/assets/. "$salida/assets/"
cp "$capacitor/assets/native-bridge.js" "$salida/assets/"

# --custom-package: el R de la app es el del primer commit; aapt solo escribe los de las librerías.
aapt package -f -M src/main/AndroidManifest.xml "${recursos[@]}" --auto-add-overlay \
    -I "$framework" -m -J "$salida/gen" -A "$salida/assets" -F "$salida/recursos.ap_" \
    --custom-package com.getcapacitor.android --extra-packages "$extras"

cat > "$salida/config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$salida/recursos.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOF
