#!/usr/bin/env bash
# 构建步骤（pom.xml 在 generate-sources 阶段调用）：
# 解开 Maven 复制出的 AAR，类并入 target/classes（测试用的并入 target/test-classes），
# 再用 Debian 的 aapt 编译资源为 target/resources.ap_，并生成各库的 R。
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
rm -rf target/aar target/generated-sources/aapt
mkdir -p target/aar target/generated-sources/aapt target/classes target/test-classes

res=()
for kind in main test; do
    dest=$top/target/classes
    [ "$kind" = test ] && dest=$top/target/test-classes
    for aar in target/aars/$kind/*.aar; do
        dir=$top/target/aar/$(basename "$aar" .aar)
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$top/$aar")
        [ -f "$dir/classes.jar" ] && (cd "$dest" && jar xf "$dir/classes.jar")
        [ "$kind" = main ] && [ -d "$dir/res" ] && res+=(-S "$dir/res")
    done
done

# aapt1 不认 aapt2 的 <id name="…"/> 简写
grep -rl '<id name=' target/aar/*/res 2>/dev/null | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets \
    -S src/main/res "${res[@]}" \
    -J target/generated-sources/aapt \
    --custom-package androidx.appcompat \
    --extra-packages androidx.appcompat.resources:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
    -F target/resources.ap_
