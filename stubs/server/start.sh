#!/usr/bin/env bash
# Stand-in for the launcher's download hosts and update channels: prepares the content (the files that the launcher's
# meta/minecraft.json, fabric.json and pack.json name, Modrinth's version data and files for the shader presets, and
# the client channel's release made by ReleasePublisher with the stand-in signing key), a self-signed certificate for
# every served name, a trust store and a hosts file, then serves it all on https://127.0.0.1:443 (run after
# `mvn verify`, as root for port 443). Start the launcher against it with the JAVA_TOOL_OPTIONS that it prints.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd); root=$(cd "$here/../.." && pwd)
run=${1:-$here/run}; java=${JAVA_HOME:+$JAVA_HOME/bin/}java; keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool; jar=${JAVA_HOME:+$JAVA_HOME/bin/}jar
names="piston-meta.mojang.com piston-data.mojang.com libraries.minecraft.net resources.download.minecraft.net maven.fabricmc.net api.modrinth.com cdn.modrinth.com updates.tornelix.example"
rm -rf "$run/www" "$run/build"; mkdir -p "$run/build"; cp -r "$here/content" "$run/www"; www="$run/www"

# Fabric's loader, as the launcher's build hashed it.
loader="$www/maven.fabricmc.net/net/fabricmc/fabric-loader/0.18.1"; mkdir -p "$loader"
cp "$root/stubs/target/fabric-loader-0.18.1.jar" "$loader/"

# Modrinth: version data and files for Iris, Sodium (placeholder mods) and the shader pack (id and version from meta/pack.json).
modrinth() { # LOADER PROJECT VERSION_ID VERSION_NUMBER FILE [FABRIC_MOD_JSON]
  local dir="$run/build/$1" file="$run/build/$5" url="https://cdn.modrinth.com/data/$2/versions/$3/$5"
  mkdir -p "$dir" "$www/cdn.modrinth.com/data/$2/versions/$3"
  if [ -n "${6:-}" ]; then echo "$6" > "$dir/fabric.mod.json"; "$jar" --create --file "$file" -C "$dir" fabric.mod.json
  else mkdir -p "$dir/shaders"; printf 'oldLighting=false\n' > "$dir/shaders/shaders.properties"; "$jar" --create --no-manifest --file "$file" -C "$dir" shaders; fi
  cp "$file" "$www/cdn.modrinth.com/data/$2/versions/$3/"
  local sha512 size; sha512=$(sha512sum "$file" | cut -d' ' -f1); size=$(stat -c %s "$file")
  local loaders='"fabric"'; [ "$1" = shader ] && loaders='"iris"'
  local deps='[]'; [ "$1" = iris ] && deps='[{"project_id": "AANobbMI", "dependency_type": "required"}, {"project_id": null, "version_id": "x", "dependency_type": "optional"}]'
  printf '{"id": "%s", "project_id": "%s", "version_number": "%s", "game_versions": ["1.21.10", "1.21.11"], "loaders": [%s], "dependencies": %s,
 "files": [{"url": "%s", "filename": "%s", "primary": true, "size": %s, "hashes": {"sha512": "%s", "sha1": "-"}}]}\n' \
    "$3" "$2" "$4" "$loaders" "$deps" "$url" "$5" "$size" "$sha512" > "$dir/version.json"
  mkdir -p "$www/api.modrinth.com/v2/version" "$www/api.modrinth.com/v2/project/$2"
  cp "$dir/version.json" "$www/api.modrinth.com/v2/version/$3"
  { echo '['; [ "$1" = shader ] && echo '{"id": "old1", "project_id": "'"$2"'", "version_number": "v10.4", "game_versions": ["1.21.4"], "loaders": ["iris"], "files": []},'; cat "$dir/version.json"; echo ']'; } > "$www/api.modrinth.com/v2/project/$2/version"
}
modrinth iris YL57xq9U irisV196 1.9.6+1.21.11 iris-fabric-1.9.6+mc1.21.11.jar \
  '{"schemaVersion": 1, "id": "iris", "version": "1.9.6+mc1.21.11", "depends": {"minecraft": "~1.21.11", "sodium": "^0.7.0", "fabricloader": ">0.17", "java": ">=21"}}'
modrinth sodium AANobbMI sodV0731 mc1.21.11-0.7.3-fabric sodium-fabric-0.7.3+mc1.21.11.jar \
  '{"schemaVersion": 1, "id": "sodium", "version": "0.7.3+mc1.21.11", "depends": {"minecraft": ["=1.21.11", ">=1.21.12 <1.22"], "fabricloader": ">=0.16.0 <=0.19.0", "fabric-api": "*"}}'
modrinth shader mkUp2111 mkUp0104 v10.4 "MakeUp-UltraFast-10.4.zip"

# The client release channel, made by the project's own ReleasePublisher from the built mods.
"$java" -cp "$root/002_launcher/target/TornelixLauncher.jar" com.tornelix.launcher.ReleasePublisher "$here/release-signing.key" \
  "$www/updates.tornelix.example/client" "$root/001_integratedatlas/target/TornelixClient-0.1.2-atlas.jar" \
  "$root/003_tornelix/target/TornelixQuestMap-0.1.2.jar" "${SEQUENCE:-1}" 0.2.4
mkdir -p "$www/updates.tornelix.example/launcher-updates"   # the application channel: place a signed launcher release here

# One self-signed certificate for every name, a trust store with it, and a hosts file mapping the names to this machine.
if [ ! -f "$run/server.p12" ]; then
  san=$(for name in $names; do printf 'dns:%s,' "$name"; done)
  "$keytool" -genkeypair -keystore "$run/server.p12" -storetype PKCS12 -storepass changeit -alias stand-in -keyalg RSA -keysize 2048 \
    -dname "CN=Tornelix stand-in server" -ext "SAN=${san%,}" -validity 365 >/dev/null 2>&1
  "$keytool" -exportcert -keystore "$run/server.p12" -storepass changeit -alias stand-in -file "$run/server.cer" >/dev/null 2>&1
  "$keytool" -importcert -noprompt -keystore "$run/trust.p12" -storetype PKCS12 -storepass changeit -alias stand-in -file "$run/server.cer" >/dev/null 2>&1
fi
for name in $names; do echo "127.0.0.1 $name"; done > "$run/hosts"
echo "JAVA_TOOL_OPTIONS=\"-Djdk.net.hosts.file=$run/hosts -Djavax.net.ssl.trustStore=$run/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit\""
exec "$java" "$here/DownloadServer.java" "$www" "$run/server.p12" changeit "${PORT:-443}"
