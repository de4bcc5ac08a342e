# Unpacks the AARs into target/classes, links the resources with aapt and compiles their R classes
set -e
cd target
S="-S ../src/main/res"; P=""
for a in aar/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d; unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
rm -rf gen; mkdir gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $S -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J gen -F app.apk
javac -nowarn -d classes $(find gen -name R.java)
