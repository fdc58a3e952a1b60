#!/usr/bin/env bash
# Usage: kt_errors.sh <repo> [regex]: compiles ALL Kotlin sources (excluded ones too) against ALL Java sources
# (as sources for symbol resolution) and the class path; prints Kotlin errors in files matching the regex.
repo=${1:?}; re=${2:-.}
cd "$repo"
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
M=~/.m2/repository/org/jetbrains
KCP=$(ls $M/kotlin/kotlin-compiler-embeddable/2.2.0/*.jar):$(ls $M/kotlin/kotlin-stdlib/2.2.0/*.jar | head -1):$(ls $M/kotlin/kotlin-script-runtime/2.2.0/*.jar 2>/dev/null | head -1):$(ls $M/kotlin/kotlin-reflect/*/kotlin-reflect-*.jar | tail -1):$(ls $M/kotlin/kotlin-daemon-embeddable/2.2.0/*.jar | head -1):$(ls $M/intellij/deps/trove4j/*/*.jar 2>/dev/null | tail -1):$(ls $M/kotlinx/kotlinx-coroutines-core-jvm/*/*.jar 2>/dev/null | tail -1):$(ls $M/annotations/*/annotations-*.jar | tail -1)
rm -rf target/ktcheck; mkdir -p target/ktcheck
srcs=$(find src/main/java stubs/java target/generated-sources/r -name '*.kt' -o -name '*.java' 2>/dev/null | grep -v 'billingclient/api/BillingFlowParams\|gms/common/api/')
java -Xmx3g -cp "$KCP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 -Xnullability-annotations=@android.annotation:warn \
  -cp "target/classes:$(cat target/cp.txt):$(ls $M/kotlin/kotlin-stdlib/2.2.0/*.jar | head -1)" -d target/ktcheck $srcs > target/ktcheck.log 2>&1
grep -E '^(src|stubs)/\S+\.kt:[0-9]+:[0-9]+: error' target/ktcheck.log | grep -E "$re"
echo "== $(grep -E '^(src|stubs)/\S+\.kt:[0-9]+:[0-9]+: error' target/ktcheck.log | grep -cE "$re") Kotlin errors matching $re"
