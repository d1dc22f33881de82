#!/bin/sh
# Builds the sample APKs of www/catalog/apk from minimal manifests (aapt2) and signs them with
# sample.jks (apksigner, v1+v2+v3, no v4), then prints each one's size, SHA-256 and signer SHA-256
# for www/catalog/index.json. notes-2 is signed after a key rotation from old.jks to sample.jks, so
# its v3 signing history holds both. Needs Debian's aapt, android-framework-res and apksigner.
set -e
cd "$(dirname "$0")"
work=$(mktemp -d)
apk() { # name package code version [permission…]
	name=$1 package=$2 code=$3 version=$4; shift 4
	permissions=""
	for permission in "$@"; do
		permissions="$permissions<uses-permission android:name=\"$permission\"/>"
	done
	cat > "$work/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$package"
	android:versionCode="$code" android:versionName="$version">
	<uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34"/>$permissions
	<application android:hasCode="false"/>
</manifest>
XML
	aapt2 link --manifest "$work/AndroidManifest.xml" \
		-I /usr/share/android-framework-res/framework-res.apk -o "www/catalog/apk/$name.apk"
	apksigner sign $signers --v4-signing-enabled false "www/catalog/apk/$name.apk"
	echo "$name.apk size $(stat -c %s "www/catalog/apk/$name.apk")" \
		"sha256 $(sha256sum "www/catalog/apk/$name.apk" | cut -d' ' -f1)"
}
[ -f sample.jks ] || keytool -genkeypair -keyalg RSA -keysize 2048 -validity 36500 -alias sample \
	-dname "CN=SpacePlace sample" -keystore sample.jks -storepass spaceplace -keypass spaceplace
[ -f old.jks ] || keytool -genkeypair -keyalg RSA -keysize 2048 -validity 36500 -alias old \
	-dname "CN=SpacePlace sample old key" -keystore old.jks -storepass spaceplace -keypass spaceplace
apksigner rotate --out "$work/lineage" --old-signer --ks old.jks --ks-pass pass:spaceplace \
	--new-signer --ks sample.jks --ks-pass pass:spaceplace
signers="--ks sample.jks --ks-pass pass:spaceplace"
apk notes-1 ru.example.notes 1 1.0
signers="--ks old.jks --ks-pass pass:spaceplace --next-signer $signers --lineage $work/lineage"
apk notes-2 ru.example.notes 2 1.1
signers="--ks sample.jks --ks-pass pass:spaceplace"
apk radio ru.example.radio 3 2.0
apk maps ru.example.maps 5 3.2 android.permission.ACCESS_FINE_LOCATION \
	android.permission.SYSTEM_ALERT_WINDOW
apk spaceplace-2 ru.welvazo.spaceplace 2 1.1
echo "signer sha256 $(keytool -exportcert -alias sample -keystore sample.jks -storepass spaceplace \
	| sha256sum | cut -d' ' -f1)"
rm -r "$work"
