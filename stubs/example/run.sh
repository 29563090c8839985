#!/usr/bin/env bash
# Runs the Tornelix mods in the stand-in host (after `mvn verify`): the client mod alone, then both mods, each
# started twice on the same config folder. Screens are written as PNG files under OUT (default example-out/).
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
out=$(mkdir -p "${1:-example-out}" && cd "${1:-example-out}" && pwd)
java=${JAVA_HOME:+$JAVA_HOME/bin/}java
host="$root/stubs/target/stubs-1.0.0.jar:$root/stubs/target/lib/*:$root/stubs/example/target/host-example.jar"
client="$root/001_integratedatlas/target/TornelixClient-0.1.2-atlas.jar"
questmap="$root/003_tornelix/target/TornelixQuestMap-0.1.2.jar"
rm -rf "$out/client" "$out/both"
for start in FIRST SECOND; do
  echo "== client mod alone, $start start"
  "$java" -Djava.awt.headless=true -Dfabric.configDir="$out/client/config" -cp "$host:$client" host.Example "$out/client/$start" "$start"
done
for start in FIRST SECOND; do
  echo "== client mod and quest map, $start start"
  "$java" -Djava.awt.headless=true -Dfabric.configDir="$out/both/config" -cp "$host:$client:$questmap" host.Example "$out/both/$start" "$start"
done
