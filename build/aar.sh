#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied
# the AARs into target/aar/main (runtime scope) and target/aar/test (all scopes). It
#  1. unzips each AAR once into target/aar/x/NAME (Jetifier rewrites it first if it still uses
#     the old support library; aapt1compat.py fixes its res/ for aapt v1),
#  2. puts the AAR classes (classes.jar, libs/*.jar) into target/classes (test-only AARs into
#     target/test-classes), where javac, kotlinc and surefire find them,
#  3. runs Debian's aapt on src/main/res + every AAR's res: R.java of the app, library R classes
#     (rjava.py, same ids) and target/resources.ap_ (binary resources),
#  4. writes Robolectric's test_config.properties pointing at that apk.
#  5. copies src/main/java less the files the pom excludes into target/src, the sources Maven builds.
# usage: aar.sh BASEDIR APP_PACKAGE TARGET_DIR "EXCLUDED FILES"
set -euo pipefail
B=$(cd "$1" && pwd); PKG=$2; T=${3:-$B/target}; H=$(cd "$(dirname "$0")" && pwd)
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "aar.sh: needs Debian packages aapt and android-framework-res" >&2; exit 1; }

# 1. unzip (cached by file name, which carries group, artifact and version)
# old support-library packages (androidx itself keeps a few android.support.v4 classes)
OLD_SUPPORT='android/support/(v7|v13|v14|design|annotation|constraint|transition)/|android/support/v4/(app|content|view|widget|graphics|util|os|text)/'
main=(); test=()
for a in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -f "$a" ] || continue
  n=$(basename "$a" .aar); d=$T/aar/x/$n
  case $a in "$T"/aar/main/*) main+=("$d");; *) [[ " ${main[*]} " == *" $d "* ]] || test+=("$d");; esac
  [ -f "$d/AndroidManifest.xml" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" classes.jar 'libs/*' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || [ -f "$d/AndroidManifest.xml" ]
  if [[ $n != androidx.* && $n != com.google.* ]] && [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -acE "$OLD_SUPPORT" >/dev/null; then  # not -q: pipefail
    # built against the old support library: rewrite it to androidx with Jetifier, as Gradle does
    [ -s "$T/jetifier.cp" ] || mvn -B -q -f "$H/jetifier/pom.xml" dependency:build-classpath -Dmdep.outputFile="$T/jetifier.cp" >&2
    java -cp "$(cat "$T/jetifier.cp")" "$H/jetifier/Jetify.java" "$a" "$d.aar" >&2
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$d.aar" classes.jar 'libs/*' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || [ -f "$d/AndroidManifest.xml" ]
  fi
  [ -d "$d/res" ] && python3 "$H/aapt1compat.py" "$d/res"
done
rm -f "$T"/aar/main/*.aar "$T"/aar/test/*.aar    # copied again next build: no stale AARs

# 2. classes
jars() { for j in "$1"/classes.jar "$1"/libs/*.jar; do [ -f "$j" ] && echo "$j"; done; return 0; }
mkdir -p "$T/classes" "$T/test-classes"
for d in "${main[@]}"; do for j in $(jars "$d"); do unzip -qo "$j" -d "$T/classes"; done; done
for d in ${test[@]+"${test[@]}"}; do for j in $(jars "$d"); do unzip -qo "$j" -d "$T/test-classes"; done; done
# a module-info.class would make javac compile the app as a module; signatures don't belong
for c in "$T/classes" "$T/test-classes"; do
  rm -rf "$c/module-info.class" "$c/META-INF/versions" "$c"/META-INF/*.SF "$c"/META-INF/*.RSA "$c"/META-INF/*.DSA "$c/META-INF/MANIFEST.MF"
done

# 3. resources: the app's first (it wins), then the AARs'
S=(-S "$B/src/main/res"); P=()
for d in "${main[@]}"; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" != "$PKG" ] && P+=("$p=$d/R.txt")
  fi
done
rm -rf "$T/generated-sources/aapt"; mkdir -p "$T/generated-sources/aapt"
A=(); [ -d "$B/src/main/assets" ] && A=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" "${S[@]}" ${A[@]+"${A[@]}"} -I "$FW" \
  -J "$T/generated-sources/aapt" --output-text-symbols "$T" -F "$T/resources.ap_"
python3 "$H/rjava.py" "$T/R.txt" "$T/generated-sources/aapt" ${P[@]+"${P[@]}"}

# 4. Robolectric, binary resources
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
P
echo "aar.sh: ${#main[@]} AARs (+${#test[@]} for tests), R for $PKG + ${#P[@]} library packages"

# 5. sources to build
P=$(echo "$PKG" | tr . /)
rm -rf "$T/src"; mkdir -p "$T/src"; cp -r "$B/src/main/java/." "$T/src/"
for f in ${4:-}; do rm -f "$T/src/$P/$f"; done
