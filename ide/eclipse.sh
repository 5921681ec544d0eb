#!/usr/bin/env bash
# Builds the plug-ins, lays out a real Eclipse IDE from Maven Central's bundles in ide/target/eclipse
# (plugins/BSN_version.jar and configuration/config.ini), and
#   ide/eclipse.sh test       runs the tests inside that IDE under xvfb-run; exit 0 only when all pass
#   ide/eclipse.sh run [...]  starts the IDE with the three plug-ins on $DISPLAY (workspace ~/workspace)
set -euo pipefail
cd "$(dirname "$0")/.."
MODE=${1:-run}; shift || true
: "${JAVA_HOME:=$(ls -d /usr/lib/jvm/temurin-*-jdk-* 2>/dev/null | sort -V | tail -n 1)}"
: "${JAVA_HOME:?set JAVA_HOME to a JDK 21+}"
export JAVA_HOME
rm -rf ide/target/jars  # copy-dependencies keeps old versions beside new ones
mvn -B -q package
HOME_DIR=ide/target/eclipse
rm -rf "$HOME_DIR"; mkdir -p "$HOME_DIR/plugins" "$HOME_DIR/configuration"
JARS=(ide/target/jars/*.jar)
[ "$MODE" = test ] && JARS+=(tests/target/jp.sf.wagashi.tests-1.0.0.jar)

# Batik and xml-apis-ext are plain jars: org.eclipse.e4.ui.css.core requires them as one bundle,
# org.apache.batik.css, exporting org.w3c.css.sac at 1.3.0 (manifest lines folded at 72 bytes)
tmp=$(mktemp -d)
ver=$(ls ide/target/jars/batik-css-*.jar | sed 's/.*batik-css-\(.*\)\.jar/\1/')
for j in ide/target/jars/{batik-,xmlgraphics-commons-,xml-apis-ext-}*.jar; do
  unzip -qo "$j" -d "$tmp/b" -x 'META-INF/*' || true  # some hold only META-INF
done
rm -f "$tmp/b/module-info.class"
pkgs=$(cd "$tmp/b" && find . -name '*.class' -printf '%h\n' | sed 's#^\./##; s#/#.#g' | sort -u | awk -v v="$ver" '
  /^org\.w3c\.css\.sac/ { print $0 ";version=\"1.3.0\""; next } /^org\.w3c/ { print; next } { print $0 ";version=\"" v "\"" }' | paste -sd, -)
printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: %s\nExport-Package: %s\nDynamicImport-Package: *\n' "$ver" "$pkgs" |
  awk '{ s = $0; print substr(s, 1, 70); s = substr(s, 71); while (length(s) > 0) { print " " substr(s, 1, 69); s = substr(s, 70) } }' > "$tmp/MANIFEST.MF"
"$JAVA_HOME/bin/jar" cfm "$tmp/org.apache.batik.css.jar" "$tmp/MANIFEST.MF" -C "$tmp/b" .
JARS+=("$tmp/org.apache.batik.css.jar")

bundles=()
for jar in "${JARS[@]}"; do
  # Bundle-SymbolicName and Bundle-Version, or nothing for a jar that is no bundle
  read -r bsn ver < <(unzip -p "$jar" META-INF/MANIFEST.MF | tr -d '\r' | awk '
    /^ / { line = line substr($0, 2); next } { h[++n] = line; line = $0 } END { h[++n] = line
      for (i = 1; i <= n; i++) { k = h[i]; sub(/: .*/, "", k); v = substr(h[i], length(k) + 3)
        gsub(/ /, "", v); if (k == "Bundle-SymbolicName") { sub(/;.*/, "", v); bsn = v } if (k == "Bundle-Version") ver = v }
      if (bsn != "") print bsn, (ver == "" ? "0.0.0" : ver) }') || continue
  cp "$jar" "$HOME_DIR/plugins/${bsn}_${ver}.jar"
  case "$bsn" in
    org.eclipse.osgi|org.eclipse.equinox.launcher) ;;
    org.apache.felix.scr) bundles+=("reference:file:${bsn}_${ver}.jar@1:start") ;;
    org.eclipse.equinox.common|org.eclipse.equinox.event|org.apache.aries.spifly.dynamic.bundle)
                          bundles+=("reference:file:${bsn}_${ver}.jar@2:start") ;;
    org.eclipse.core.runtime) bundles+=("reference:file:${bsn}_${ver}.jar@4:start") ;;
    *)                    bundles+=("reference:file:${bsn}_${ver}.jar") ;;
  esac
done
rm -rf "$tmp"
cat > "$HOME_DIR/configuration/config.ini" <<INI
osgi.framework=file:plugins/$(basename "$HOME_DIR"/plugins/org.eclipse.osgi_*.jar)
osgi.bundles=$(IFS=,; echo "${bundles[*]}")
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI

# JVM options go before -jar: after it they never reach this JVM
JAVA=("$JAVA_HOME/bin/java" -Xmx1g)
LAUNCHER=(-jar "$HOME_DIR"/plugins/org.eclipse.equinox.launcher_*.jar -configuration "$HOME_DIR/configuration" -consoleLog -nosplash)
if [ "$MODE" = test ]; then
  ws=$(mktemp -d); rc=0
  xvfb-run -a -s "-screen 0 1280x900x24" "${JAVA[@]}" -Dwagashi.test.results="$ws/results.txt" "${LAUNCHER[@]}" -data "$ws" \
    > ide/target/test.log 2>&1 || rc=$?
  cat "$ws/results.txt" 2>/dev/null || { echo "no results: see ide/target/test.log"; rc=1; }
  rm -rf "$ws"
  exit $rc
fi
exec "${JAVA[@]}" "${LAUNCHER[@]}" -data "$HOME/workspace" "$@"
