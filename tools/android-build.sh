#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (called by pom.xml from the project folder).
#   main <framework-res.apk>: unpacks the support AARs in target/aars/main, puts their classes in
#        target/classes and compiles src/main/res with theirs through aapt into R.java and
#        target/resources.ap_.
#   test: puts the test AARs' classes in target/test-classes and writes the config Robolectric
#        reads (merged manifest, resources apk).
set -euo pipefail
target=$PWD/target

unpack() { # $1 = main or test, $2 = classes folder
  local aar name dir jar
  for aar in "$target/aars/$1"/*.aar; do
    [[ -e $aar ]] || continue
    name=$(basename "$aar" .aar)
    dir=$target/aar/$1/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [[ -e $jar ]]; then unzip -qq -o "$jar" -d "$2"; fi
    done
  done
  rm -rf "$2/META-INF"
}

case $1 in
  main)
    mkdir -p "$target/classes" "$target/generated-sources/r"
    unpack main "$target/classes"
    res=(-S src/main/res)
    packages=()
    for dir in "$target"/aar/main/*/; do
      [[ -d $dir/res ]] && res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" "${res[@]}" \
      --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
    ;;
  test)
    mkdir -p "$target/test-classes/com/android/tools"
    unpack test "$target/test-classes"
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
      "$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" \
      > "$target/test-classes/com/android/tools/test_config.properties"
    ;;
esac
