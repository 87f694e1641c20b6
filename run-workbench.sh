#!/usr/bin/env bash
# Builds and starts a real Eclipse workbench (Equinox and platform bundles from Maven Central) with
# the EZAnnotations plug-in and the host stand-ins from stubs/. Settings, the annotation repository
# and the workspace stay in .workbench/ between starts. Without a display it runs under xvfb-run.
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1280x800x24" "$0" "$@"
fi
mvn -q -f stubs/pom.xml install
mvn -q install -DskipTests
mvn -q -f workbench/pom.xml package
plugins=$PWD/workbench/target/plugins
state=$PWD/.workbench

# batik and its helpers have no OSGi headers: merge them into the bundle org.apache.batik.css
merged=$(mktemp -d)
for j in batik-css batik-util batik-i18n batik-constants xmlgraphics-commons xml-apis-ext; do
  (cd "$merged" && unzip -qo "$plugins"/$j-*.jar -x 'META-INF/*') && rm "$plugins"/$j-*.jar
done
exports=$(cd "$merged" && find . -name '*.class' -printf '%h\n' | sort -u | sed 's|^\./||; s|/|.|g' |
  sed -E 's/^(org\.w3c\.css\.sac.*)$/\1;version="1.3.0"/' | paste -sd, | sed 's/,/,\n /g')
printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.19.0\nDynamicImport-Package: *\nExport-Package: %s\n' "$exports" > "$merged.mf"
jar cfm "$plugins/org.apache.batik.css-1.19.0.jar" "$merged.mf" -C "$merged" .
rm -rf "$merged" "$merged.mf"

# every bundle of the plugins folder, the framework and the launcher aside
mkdir -p "$state/configuration" "$state/data"
bundles=()
for j in "$plugins"/*.jar; do
  name=$(basename "$j")
  case $name in org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;; esac
  [[ $(unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null) == *Bundle-SymbolicName* ]] || continue
  case $name in
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*|org.apache.aries.spifly.*) bundles+=("reference:file:$j@2:start") ;;
    org.eclipse.core.runtime-*|slf4j-simple-*) bundles+=("reference:file:$j@start") ;;
    *) bundles+=("reference:file:$j") ;;
  esac
done
{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=com.ez.host.workbench"
  echo "eclipse.ignoreApp=false"
} > "$state/configuration/config.ini"

exec java -Dez.data.dir="$state/data" -Dosgi.framework="file:$(ls "$plugins"/org.eclipse.osgi-*.jar)" \
  -jar "$(ls "$plugins"/org.eclipse.equinox.launcher-*.jar)" \
  -configuration "$state/configuration" -data "$state/workspace" -clean -consoleLog "$@"
