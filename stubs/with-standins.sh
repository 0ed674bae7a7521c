#!/usr/bin/env bash
# Starts the local stand-ins that the handlers reach, runs the command it is given, then stops them:
# S3Mock (com.adobe.testing:s3mock, from Maven Central) with the sample source bucket and config.json's
# targetBucket, and stubs/CloudWatchLogsStub.java for the audit log. Sets the environment the handlers read.
# Run from the project root: bash stubs/with-standins.sh COMMAND...
set -euo pipefail
S3MOCK_VERSION=4.11.0
export AWS_REGION=us-east-1 AWS_ACCESS_KEY_ID=local AWS_SECRET_ACCESS_KEY=local AWS_JAVA_V1_DISABLE_DEPRECATION_ANNOUNCEMENT=true
export AWS_ENDPOINT_URL_S3=http://127.0.0.1:${S3_PORT:-9090}
export AWS_ENDPOINT_URL_CLOUDWATCH_LOGS=http://127.0.0.1:${LOGS_PORT:-9091}
export audit_log_group_name=edt-audit audit_log_stream_name=edt-transfers audit_log_region=us-east-1
export dead_letter_queue_arn=arn:aws:sqs:us-east-1:000000000000:edt-dead-letters

jar=target/stubs/s3mock-$S3MOCK_VERSION-exec.jar
[ -f "$jar" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=com.adobe.testing:s3mock:$S3MOCK_VERSION:jar:exec -DoutputDirectory=target/stubs
COM_ADOBE_TESTING_S3MOCK_STORE_INITIAL_BUCKETS=edt-source,edt-target java -jar "$jar" \
    --server.port=0 --com.adobe.testing.s3mock.httpPort=${S3_PORT:-9090} > target/stubs/s3mock.log 2>&1 &
pids=$!
java stubs/CloudWatchLogsStub.java ${LOGS_PORT:-9091} $audit_log_group_name $audit_log_stream_name &
pids="$pids $!"
trap 'kill $pids 2>/dev/null; wait 2>/dev/null' EXIT

for port in ${S3_PORT:-9090} ${LOGS_PORT:-9091}; do
    for i in $(seq 120); do
        (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
        [ $i -lt 120 ] || { echo "stand-in on port $port did not start" >&2; exit 1; }
        sleep 1
    done
done
"$@"
