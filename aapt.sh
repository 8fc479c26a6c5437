#!/usr/bin/env bash
# Unpacks the support library that maven-dependency-plugin copied to target/aar: the classes of each AAR
# and jar go to target/classes (androidx.test's, for Robolectric, to target/test-classes). Then links
# src/main/res with the AARs' resources into target/resources.ap_ and compiles the libraries' R classes;
# the app's own R is src/main/java/personal/narudore/remoteshutter/R.java.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes test-classes
res=() packages=()
for lib in aar/*.aar aar/*.jar; do
  if [[ $lib == *.aar ]]; then
    dir=${lib%.aar}
    rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && jar xf "../../$lib")
    [[ -d $dir/res ]] && res+=(-S "$dir/res")
    [[ $lib == aar/androidx.test.* ]] || packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    lib=$dir/classes.jar
  fi
  out=classes
  [[ $lib == aar/androidx.test.* ]] && out=test-classes
  (cd "$out" && jar xf "../$lib")
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -J r -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
rm r/personal/narudore/remoteshutter/R.java
javac -nowarn -source 8 -target 8 -d classes $(find r -name R.java)
