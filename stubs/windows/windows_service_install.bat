#!/usr/bin/env bash
# Stand-in for the install script shipped beside the server on Windows, which the setup window's
# Install runs ("cmd /c start windows_service_install.bat"): it registers the server in this folder
# as the service "BeldeLia Monitoring" with the sc stand-in. The service's command is the README's
# java command; BELDELIA_OPTS adds JVM options to it (ports, outside addresses).
sc create "BeldeLia Monitoring" binPath= "exec java $BELDELIA_OPTS -cp \"target/classes:\$(cat target/classpath.txt)\" com.beldelia.server.Manager debug:true"
