# the woodcutter: the story ends here and the title comes back
01 樵夫,山贼被赶跑了？好样的！快回村庆功去吧。,1,0,
37
1A 阿青和小翠回到了村子。,全村人为他们摆了庆功宴。,—— 完 ——
