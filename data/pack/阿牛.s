# the boy: guesses, then the dream (3.s) and back to the village (4.s)
23
09 miniBoss>2,1
01 阿牛,阿青哥，我梦见北山下大雨……你也闭上眼睛看看？,2,0,
0B
31 1
01 阿牛,我昨晚做了个怪梦……,5,0,
08 s=4
47
06 /3.s
