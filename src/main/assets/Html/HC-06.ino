// HC-06 setup for GRBL: name, PIN and 115200 baud, set once by AT commands.
// Wire HC-06 TX to pin 10 and HC-06 RX to pin 11, upload, open the serial
// monitor at 9600 baud and read the replies. Then upload GRBL again.

#include <SoftwareSerial.h>

SoftwareSerial hc06(10, 11); // RX, TX

void sendAT(const char *command) {
  hc06.print(command);
  delay(1500);
  while (hc06.available()) {
    Serial.write(hc06.read());
  }
  Serial.println();
}

void setup() {
  Serial.begin(9600);
  hc06.begin(9600);        // a new HC-06 talks at 9600 baud
  sendAT("AT");            // OK
  sendAT("AT+NAMEGRBL");   // OKsetname
  sendAT("AT+PIN1234");    // OKsetPIN
  sendAT("AT+BAUD8");      // OK115200
}

void loop() {
}
