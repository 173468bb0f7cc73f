package com.quanovio.stubs;

import java.io.File;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Stand-in for the cloud MQ service that ons-client talks to, for tests and the example only:
 * Apache RocketMQ's name server and broker started in this process on loopback. The name server
 * listens at the address given (the properties' mq.NAMESRV_ADDR), the broker on that port + 1035,
 * and the store is a temporary folder removed at exit. Started once per process.
 */
public final class RocketMqLauncher {

    private static NamesrvController namesrv;
    private static BrokerController broker;

    private RocketMqLauncher() {
    }

    /**
     * Starts both servers unless already started, creates the topics and waits until the name
     * server routes them.
     */
    public static synchronized void start(String namesrvAddr, String... topics) throws Exception {
        if (broker == null) {
            // as RocketMQ's own start scripts do; without it the name server drops the broker's topics
            System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
            int port = Integer.parseInt(namesrvAddr.substring(namesrvAddr.lastIndexOf(':') + 1).trim());
            final File store = Files.createTempDirectory("rocketmq-store").toFile();

            NamesrvConfig namesrvConfig = new NamesrvConfig();
            namesrvConfig.setKvConfigPath(new File(store, "kvConfig.json").getPath());
            namesrvConfig.setConfigStorePath(new File(store, "namesrv.properties").getPath());
            NettyServerConfig namesrvNetty = new NettyServerConfig();
            namesrvNetty.setListenPort(port);
            namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
            if (!namesrv.initialize()) {
                throw new IllegalStateException("name server did not initialize");
            }
            namesrv.start();

            BrokerConfig brokerConfig = new BrokerConfig();
            brokerConfig.setBrokerName("broker-a");
            brokerConfig.setBrokerIP1("127.0.0.1");
            brokerConfig.setNamesrvAddr(namesrvAddr.trim());
            NettyServerConfig brokerNetty = new NettyServerConfig();
            brokerNetty.setListenPort(port + 1035);
            MessageStoreConfig storeConfig = new MessageStoreConfig();
            storeConfig.setStorePathRootDir(store.getPath());
            storeConfig.setStorePathCommitLog(new File(store, "commitlog").getPath());
            storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
            broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
            if (!broker.initialize()) {
                throw new IllegalStateException("broker did not initialize");
            }
            broker.start();

            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    broker.shutdown();
                    namesrv.shutdown();
                    deleteAll(store);
                }
            });
        }
        for (String topic : topics) {
            broker.getTopicConfigManager().updateTopicConfig(
                    new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
        }
        broker.registerBrokerAll(false, false, true);
        long deadline = System.currentTimeMillis() + 30000;
        for (String topic : topics) {
            while (namesrv.getRouteInfoManager().pickupTopicRouteData(topic) == null) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("no route for topic " + topic);
                }
                Thread.sleep(200);
            }
        }
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
