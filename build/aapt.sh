#!/bin/sh
# Android resources without Gradle or the Android SDK; Maven runs this in generate-sources,
# after maven-dependency-plugin copied every AAR dependency to target/aar.
# 1. unpacks each AAR; its classes.jar goes into target/classes (so on the compile and test class path)
# 2. links src/main/res plus every AAR's res/ with Debian's aapt into target/resources.ap_
#    and R classes for the app package and each library package (compiled into target/classes)
#    with src/main/assets, where it first builds the database from src/main/sql/rhythms.sql (python3)
# 3. tells Robolectric where the resources apk and the manifest are
set -eu
FW=/usr/share/android-framework-res/framework-res.apk
S="-S src/main/res" P=""                     # first -S wins: the app's res override the libraries'
x() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
mkdir -p target/classes target/r target/test-classes/com/android/tools
for a in "$PWD"/target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; x "$a" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then x "$j" "$PWD/target/classes"; fi; done
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then                 # its code uses resources: it needs an R class of its own
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
# aapt 1 knows no <id name=".."/> shorthand (aapt2 does); lifecycle and savedstate use it
find target/aar -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
# the database asset that DatabaseHelper copies on the first run, built from the SQL kept in the repo
DB=src/main/assets/$(sed -n 's/.*name="DBNAME"[^>]*>\([^<]*\)<.*/\1/p' src/main/res/values/database.xml)
mkdir -p src/main/assets && rm -f "$DB"
python3 -c 'import sqlite3,sys; c=sqlite3.connect(sys.argv[1]); c.executescript(open(sys.argv[2]).read()); c.close()' "$DB" src/main/sql/rhythms.sql
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW $S \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -J target/r -F target/resources.ap_ --extra-packages "${P#:}"
javac -nowarn -d target/classes $(find target/r -name R.java)
# javac inlines R's ids: when they change, make Maven recompile every source that may hold old ones
R=$(find target/r -name R.java | sort | xargs cat | cksum)
if [ "$R" != "$(cat target/r.cksum 2>/dev/null)" ]; then
  find src/main/java stubs -name '*.java' -exec touch {} +; echo "$R" > target/r.cksum
fi
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
END
