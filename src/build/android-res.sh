#!/bin/sh
# Android libraries (AARs) and resources for a Maven build, with Debian's aapt (v1).
# Run by exec-maven-plugin; inputs come as environment variables (see pom.xml).
#
#   android-res.sh unpack   (phase initialize, after maven-dependency-plugin:build-classpath
#                            wrote the resolved AAR files as ':'-separated lists; the
#                            dependency plugin itself cannot unpack *.aar: no 'aar' unarchiver)
#     - unzips each AAR of AAR_LIST into AAR_DIR/<artifactId-version>/ and its classes.jar
#       (+ libs/*.jar) into CLASSES_DIR (target/classes); those of TEST_AAR_LIST likewise,
#       classes into TEST_CLASSES_DIR (target/test-classes);
#     - rewrites <id name="x"/> (aapt2 syntax) in AAR values*/ files to <item type="id" .../>.
#
#   android-res.sh link     (phase generate-sources, after the manifest merger wrote
#                            MERGED_MANIFEST)
#     - aapt over the app's res/ + every AAR's res/: R.java for APP_NAMESPACE (the Java package) and every
#       AAR package (--extra-packages) into R_OUT, and the resource apk APK_OUT.
set -eu

manifest_package() { tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p'; }

explode() { # explode <list file> <classes dir> <record file>
  [ -f "$1" ] || return 0
  mkdir -p "$2"
  : > "$3"
  for f in $(tr ':' ' ' < "$1"); do
    [ -f "$f" ] || continue
    d="$AAR_DIR/$(basename "$f" .aar)"
    rm -rf "$d"
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
        -e 's|<id name="\([^"]*\)"[[:space:]]*>[[:space:]]*</id>|<item type="id" name="\1"/>|g' {} +
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
    echo "$d" >> "$3"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

case "${1:-}" in
unpack)
  # nothing to do when the same AARs were unpacked into this build before
  if [ -f "$AAR_DIR/aars.stamp" ] && cat "$AAR_LIST" "$TEST_AAR_LIST" 2>/dev/null | cmp -s - "$AAR_DIR/aars.stamp" \
     && [ -d "$CLASSES_DIR/androidx" ]; then
    echo "android-res: AARs already unpacked"
    exit 0
  fi
  rm -rf "$AAR_DIR"
  mkdir -p "$AAR_DIR"
  explode "$AAR_LIST" "$CLASSES_DIR" "$AAR_DIR/main.list"
  explode "$TEST_AAR_LIST" "$TEST_CLASSES_DIR" "$AAR_DIR/test.list"
  # only the main AARs' manifests are merged into the app's (antrun + manifest-merger)
  mkdir -p "$AAR_DIR/manifests"
  for d in $(cat "$AAR_DIR/main.list"); do
    if [ -f "$d/AndroidManifest.xml" ]; then cp "$d/AndroidManifest.xml" "$AAR_DIR/manifests/$(basename "$d").xml"; fi
  done
  echo "android-res: unpacked $(wc -l < "$AAR_DIR/main.list") AARs (+ $(wc -l < "$AAR_DIR/test.list") test-only)"
  cat "$AAR_LIST" "$TEST_AAR_LIST" 2>/dev/null > "$AAR_DIR/aars.stamp"
  ;;
link)
  rm -rf "$R_OUT"
  mkdir -p "$R_OUT"
  rm -f "$APK_OUT"
  app_pkg=$(manifest_package "$APP_MANIFEST")  # the application id
  # The app's res/ comes first: with --auto-add-overlay each later -S is an overlay and
  # the first definition of a resource wins (app over libraries).
  set -- -S "$APP_RES"
  extra=""
  for d in $(cat "$AAR_DIR/main.list"); do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      set -- "$@" -S "$d/res"
    fi
    # an R class for the AAR's own package if the AAR declares any resource symbol
    if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
      pkg=$(manifest_package "$d/AndroidManifest.xml")
      if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && [ "$pkg" != "$APP_NAMESPACE" ]; then
        case ":$extra:" in *":$pkg:"*) ;; *) extra="${extra:+$extra:}$pkg" ;; esac
      fi
    fi
  done
  if [ -d "$APP_ASSETS" ]; then set -- "$@" -A "$APP_ASSETS"; fi
  if [ -n "$extra" ]; then set -- "$@" --extra-packages "$extra"; fi
  echo "android-res: R for $APP_NAMESPACE and $extra"
  # MERGED_MANIFEST has package = application id (like Gradle's packaged manifest); the
  # resource table takes that name, R.java goes to the Java package (--custom-package).
  "$AAPT" package -f -m --auto-add-overlay \
    -I "$FRAMEWORK_RES" \
    -M "$MERGED_MANIFEST" \
    --custom-package "$APP_NAMESPACE" \
    -J "$R_OUT" \
    -F "$APK_OUT" \
    "$@"
  ;;
*)
  echo "usage: $0 unpack|link" >&2
  exit 2
  ;;
esac
