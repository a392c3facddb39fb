(ns quamemex.terminal.telnet.server
  "A telnet server (RFC 854): a network virtual terminal that enables no option
  and echoes each client's data back to it."
  (:import (java.net ServerSocket Socket)))

(defn- serve
  "Echoes the data bytes that the client sends, refuses each option it offers or
  asks for, and skips other commands, until the client leaves."
  [^Socket socket]
  (with-open [socket socket]
    (let [in (.getInputStream socket)
          out (.getOutputStream socket)
          send (fn [& bs] (.write out (byte-array (map unchecked-byte bs))) (.flush out))]
      ;; Bytes: IAC 255, DONT 254, DO 253, WONT 252, WILL 251, SB 250, SE 240.
      (loop [state :data]
        (let [b (.read in)]
          (when-not (neg? b)
            (recur (case state
                     :data (if (= b 255) :iac (do (send b) :data))
                     :iac (case b
                            255 (do (send 255 255) :data)
                            253 :do
                            251 :will
                            (254 252) :option
                            250 :sb
                            :data)
                     :do (do (send 255 252 b) :data)
                     :will (do (send 255 254 b) :data)
                     :option :data
                     :sb (if (= b 255) :sb-iac :sb)
                     :sb-iac (if (= b 240) :data :sb)))))))))

(defn -main
  "Listens on the port given, or on telnet's own port 23 without one, and serves
  each client that connects on a thread of its own until the process ends."
  ([] (-main "23"))
  ([port]
   (with-open [server (ServerSocket. (Integer/parseInt port))]
     (loop []
       (let [socket (.accept server)]
         (future (serve socket)))
       (recur)))))
