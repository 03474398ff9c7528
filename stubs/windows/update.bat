#!/usr/bin/env bash
# Stand-in for the updater shipped beside the server on Windows, which the setup window's Update
# runs ("cmd /c start update.bat"): it stops the service, replaces the program's files and starts
# the service again. Here the files are rebuilt from this folder with Maven (offline).
name="BeldeLia Monitoring"
was=$(sc query "$name" | grep -c RUNNING)
[ "$was" = 1 ] && net stop "$name"
mvn -B -q -o -DskipTests package && echo "Program files rebuilt"
[ "$was" = 1 ] && net start "$name"
